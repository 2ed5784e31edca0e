/* Stand-in for the remote-call runtime's SSL helpers: certificate thumbprints as colon-separated
 * upper-case hex of the digest of the encoded certificate. */
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class SslUtil {
   private SslUtil() {
   }

   public static String computeCertificateThumbprint(X509Certificate cert, String algorithm)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
      StringBuilder sb = new StringBuilder(digest.length * 3);
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format("%02X", b & 0xff));
      }
      return sb.toString();
   }

   public static String computeCertificateThumbprint(X509Certificate cert)
         throws CertificateEncodingException, NoSuchAlgorithmException {
      return computeCertificateThumbprint(cert, "SHA-1");
   }

   /** Thumbprints compare without separators and case. */
   public static String normalize(String thumbprint) {
      return thumbprint == null ? null : thumbprint.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
   }
}
