/*
 * Trust manager that accepts a TLS server only by the SHA-1 thumbprint of the first certificate in
 * its chain. calcThumbprint hashes the certificate's encoded bytes and turns each digest byte into
 * two uppercase hex digits via toHexString. It then joins the pairs with colons and compares the
 * result with the configured value, ignoring case. checkClientTrusted performs no checks, and
 * getAcceptedIssuers returns an empty array.
 */
package com.vmware.hms.config.vix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

public class ThumbprintTrustManager implements X509TrustManager
{
   /**
    * Indexed by a value from 0 to 15 to give its uppercase hex digit.
    */
   private static final char[] hexChar =
   { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

   protected final String expectedThumbprint;

   public ThumbprintTrustManager(String expectedThumbprint)
   {
      // Null, empty or whitespace-only thumbprints are rejected here, so checkServerTrusted always
      // has a real value to compare against.
      if (StringUtils.isBlank(expectedThumbprint))
      {
         throw new IllegalArgumentException("Invalid thumbprint");
      }

      this.expectedThumbprint = expectedThumbprint;
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      return new X509Certificate[0];
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      // only server certificates are verified
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      String networkThumbprint;

      try
      {
         // Only chain[0] is hashed. CertificateEncodingException already is a CertificateException
         // and propagates as is; only a missing SHA1 algorithm needs wrapping.
         networkThumbprint = calcThumbprint(chain[0]);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new CertificateException(e);
      }

      // A lowercase "ab:cd:..." matches the computed "AB:CD:...", but the colon separators must be
      // present in the expected value.
      if (!expectedThumbprint.equalsIgnoreCase(networkThumbprint))
      {
         throw new CertificateException("Certificate thumbprint mismatch; expected: " + expectedThumbprint
                 + ", but encountered: " + networkThumbprint);
      }
   }

   /**
    * SHA-1 always yields 20 bytes, giving 20 two-character strings joined by 19 colons. The result
    * is a 59-character string such as "0A:1B:...:FF".
    */
   private static String calcThumbprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
   {
      MessageDigest sha1Digester = MessageDigest.getInstance("SHA1");
      sha1Digester.update(cert.getEncoded());
      byte[] thumbprintAsBytes = sha1Digester.digest();
      String[] thumbprintAsArray = toHexString(thumbprintAsBytes);

      StringBuilder thumbBuilder = new StringBuilder();

      if (thumbprintAsArray.length > 0)
      {
         for (int i = 0; i < thumbprintAsArray.length - 1; ++i)
         {
            thumbBuilder.append(thumbprintAsArray[i] + ":");
         }

         thumbBuilder.append(thumbprintAsArray[thumbprintAsArray.length - 1]);
      }

      return thumbBuilder.toString();
   }

   private static String toHexString(byte b)
   {
      // Masking before the shift avoids sign extension: byte -1 (0xFF) gives high 15 and low 15,
      // hence "FF".
      int high = (b & 0xf0) >>> 4;
      int low = b & 0x0f;

      return new String(new char[] { hexChar[high], hexChar[low] }).intern();
   }

   private static String[] toHexString(byte[] b)
   {
      // One two-character string per input byte, in the same order as the digest.
      String[] result = new String[b.length];

      for (int i = 0; i < result.length; ++i)
      {
         result[i] = toHexString(b[i]);
      }

      return result;
   }
}
