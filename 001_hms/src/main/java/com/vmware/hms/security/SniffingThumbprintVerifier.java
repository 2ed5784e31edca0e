/*
 * Records what a TLS handshake presented: verify reports MATCH for every thumbprint, and onSuccess
 * then stores the peer's certificate chain, its thumbprint and whether the chain was trusted with
 * verified assertions, for the caller to read back once the connection attempt completes.
 */
package com.vmware.hms.security;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifierExt;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public class SniffingThumbprintVerifier
         implements ThumbprintVerifierExt {
   private String thumbprint;
   private boolean isValid;
   private X509Certificate[] certChain;

   @Override
   public void onSuccess(final X509Certificate[] chain, final String thumbprint,
            final ThumbprintVerifier.Result verifyResult, final boolean trustedChain,
            final boolean verifiedAssertions) throws SSLException {
      this.certChain = chain;
      this.thumbprint = thumbprint;
      // Valid only when both flags are true; until onSuccess runs, this stays false and the
      // getters return null.
      isValid = trustedChain && verifiedAssertions;
   }

   @Override
   public Result verify(final String thumbprint) {
      return ThumbprintVerifier.Result.MATCH;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public X509Certificate getCertificate() {
      final X509Certificate cert;

      // Null when no handshake has been recorded or the chain is empty; otherwise the first
      // element of the chain.
      if (certChain == null) {
         cert = null;
      } else if (certChain.length > 0) {
         cert = certChain[0];
      } else {
         cert = null;
      }

      return cert;
   }

   public boolean isCertValid() {
      return isValid;
   }

   @Override
   public String getDigestAlgorithm() {
      return "SHA-256";
   }
}
