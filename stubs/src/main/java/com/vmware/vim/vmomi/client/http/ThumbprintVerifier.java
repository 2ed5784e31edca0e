/* Stand-in for the remote-call runtime's check of a server certificate by thumbprint: verify says
 * whether a thumbprint (colon-separated upper-case hex) is known; onSuccess is told about an
 * accepted certificate and may still refuse it by throwing. */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {
   enum Result {
      MATCH, MISMATCH, UNKNOWN
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException;

   final class Factory {
      private Factory() {
      }

      public static ThumbprintVerifier createAllowKnownThumbprintVerifier(String[] thumbprints) {
         return new AllowKnownThumbprintVerifier(thumbprints);
      }
   }
}
