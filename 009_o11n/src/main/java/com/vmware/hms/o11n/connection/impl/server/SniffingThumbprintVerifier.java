/*
 * Records the SHA-256 thumbprint of the server certificate seen during a TLS handshake, so the
 * caller can read it back after the connection attempt.
 */
package com.vmware.hms.o11n.connection.impl.server;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SniffingThumbprintVerifier implements ThumbprintVerifier {
   private static final String SHA256 = "SHA-256";

   private String sniffedThumbprint = null;
   /**
    * verify returns this field, and nothing in this class reassigns it, so every thumbprint check
    * here reports MISMATCH.
    */
   private Result result = Result.MISMATCH;

   private static final Logger _logger = LoggerFactory.getLogger(SniffingThumbprintVerifier.class);

   @Override
   public Result verify(String thumbprint) {
      return result;
   }

   @Override
   public void onSuccess(X509Certificate[] chain,
                         String thumbprint, Result verifyResult,
                         boolean trustedChain, boolean verifiedAssertions) throws SSLException {
      try {
         // Only chain[0], the server's own certificate, is hashed. A hashing or encoding failure
         // surfaces as SSLException from this callback.
         sniffedThumbprint = com.vmware.vim.vmomi.core.impl.SslUtil.computeCertificateThumbprint(chain[0], SHA256);
         _logger.trace("Certificate thumbprint computed successfully.");
      } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
         throw new SSLException(e);
      }
   }

   public String getSniffedThumbprint() {
      // Null until onSuccess has run.
      return sniffedThumbprint;
   }

}
