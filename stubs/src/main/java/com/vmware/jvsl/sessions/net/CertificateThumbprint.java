/* Stand-in for the session library's certificate thumbprint value: colon separated upper-case hex of a
 * certificate digest (SHA-256 for new thumbprints; SHA-1 strings are still accepted when read back). */
package com.vmware.jvsl.sessions.net;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Objects;

public final class CertificateThumbprint implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String value;

   private CertificateThumbprint(String value) {
      this.value = value;
   }

   /** @return null for a null or blank text; IllegalArgumentException for text that is no hex thumbprint */
   public static CertificateThumbprint fromString(String thumbprint) {
      if (thumbprint == null || thumbprint.trim().isEmpty()) {
         return null;
      }
      String hex = thumbprint.trim().replace(":", "").toUpperCase();
      if (!hex.matches("[0-9A-F]+") || hex.length() % 2 != 0 || hex.length() < 40) {
         throw new IllegalArgumentException("Invalid certificate thumbprint: " + thumbprint);
      }
      return new CertificateThumbprint(format(hex));
   }

   public static CertificateThumbprint fromCertificate(X509Certificate certificate) {
      return fromCertificate(certificate, "SHA-256");
   }

   public static CertificateThumbprint fromCertificate(X509Certificate certificate, String digestAlgorithm) {
      try {
         byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(certificate.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            sb.append(String.format("%02X", b));
         }
         return new CertificateThumbprint(format(sb.toString()));
      } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
         throw new IllegalArgumentException("Cannot compute thumbprint", e);
      }
   }

   /** Null-safe equality. */
   public static boolean equals(CertificateThumbprint a, CertificateThumbprint b) {
      return Objects.equals(a, b);
   }

   private static String format(String hex) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < hex.length(); i += 2) {
         if (i > 0) {
            sb.append(':');
         }
         sb.append(hex, i, i + 2);
      }
      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof CertificateThumbprint && value.equals(((CertificateThumbprint) o).value);
   }

   @Override
   public int hashCode() {
      return value.hashCode();
   }

   @Override
   public String toString() {
      return value;
   }
}
