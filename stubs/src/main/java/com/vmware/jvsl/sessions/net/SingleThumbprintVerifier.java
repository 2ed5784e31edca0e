/* Stand-in for the session library's TLS peer check that accepts exactly one expected certificate
 * thumbprint for one host (SHA-1 or SHA-256, chosen by the expected thumbprint's length). */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class SingleThumbprintVerifier implements ThumbprintVerifierExt {
   private final String host;
   private final CertificateThumbprint expected;

   public SingleThumbprintVerifier(String host, String thumbprint) {
      this.host = host;
      this.expected = CertificateThumbprint.fromString(thumbprint);
   }

   public String getHost() {
      return host;
   }

   @Override
   public ThumbprintVerifier.Result verify(String thumbprint) {
      if (expected == null || thumbprint == null) {
         return ThumbprintVerifier.Result.UNKNOWN;
      }
      CertificateThumbprint actual;
      try {
         actual = CertificateThumbprint.fromString(thumbprint);
      } catch (IllegalArgumentException e) {
         return ThumbprintVerifier.Result.MISMATCH;
      }
      return expected.equals(actual) ? ThumbprintVerifier.Result.MATCH : ThumbprintVerifier.Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String thumbprint, ThumbprintVerifier.Result verifyResult,
         boolean trustedChain, boolean verifiedAssertions) throws SSLException {
   }

   /** SHA-1 for a 20 byte expected thumbprint, SHA-256 otherwise. */
   @Override
   public String getDigestAlgorithm() {
      return expected != null && expected.toString().replace(":", "").length() == 40 ? "SHA-1" : "SHA-256";
   }
}
