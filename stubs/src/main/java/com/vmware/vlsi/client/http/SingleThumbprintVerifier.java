/* Stand-in for the helper library's verifier that accepts exactly one server certificate, named by
 * its SHA-1 or SHA-256 thumbprint (compared without separators and case; the algorithm follows
 * from the thumbprint's length). */
package com.vmware.vlsi.client.http;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class SingleThumbprintVerifier implements ThumbprintVerifierExt {
   private final String host;
   private final String thumbprint;

   public SingleThumbprintVerifier(String thumbprint) {
      this(null, thumbprint);
   }

   public SingleThumbprintVerifier(String host, String thumbprint) {
      this.host = host;
      this.thumbprint = SslUtil.normalize(thumbprint);
   }

   public String getHost() {
      return host;
   }

   @Override
   public Result verify(String presented) {
      if (thumbprint == null || thumbprint.isEmpty()) {
         return Result.UNKNOWN;
      }
      return thumbprint.equals(SslUtil.normalize(presented)) ? Result.MATCH : Result.MISMATCH;
   }

   @Override
   public void onSuccess(X509Certificate[] chain, String presented, Result verifyResult, boolean trustedChain,
         boolean verifiedAssertions) throws SSLException {
   }

   @Override
   public String getDigestAlgorithm() {
      if (thumbprint == null) {
         return null;
      }
      return thumbprint.length() == 64 ? "SHA-256" : thumbprint.length() == 40 ? "SHA-1" : null;
   }

   @Override
   public String toString() {
      return "SingleThumbprintVerifier(" + host + ", " + thumbprint + ")";
   }
}
