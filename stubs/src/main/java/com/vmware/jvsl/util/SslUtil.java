/* Stand-in for the helper library's TLS helpers: certificate thumbprints (colon separated hex of a
 * digest of the DER encoding, SHA-256 unless named), PEM parsing, trust stores from PEM lists, and
 * fetching the certificate chain a TLS server presents. */
package com.vmware.jvsl.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class SslUtil {

   public static final String DEFAULT_THUMBPRINT_ALGORITHM = "SHA-256";

   private SslUtil() {
   }

   /** "AB:CD:..." of the digest; lower case when asked. */
   static String toHexThumbprint(byte[] digest, boolean lowerCase) {
      final StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(':');
         }
         sb.append(String.format(lowerCase ? "%02x" : "%02X", b));
      }
      return sb.toString();
   }

   private static String digestName(String algorithm) {
      // "SHA1" and "SHA256" are accepted as names for SHA-1 and SHA-256
      final String a = algorithm.toUpperCase();
      if (a.equals("SHA1")) {
         return "SHA-1";
      }
      if (a.equals("SHA256")) {
         return "SHA-256";
      }
      return algorithm;
   }

   public static String calcThumbprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
      return calcThumbprint(cert, DEFAULT_THUMBPRINT_ALGORITHM);
   }

   public static String calcThumbprint(Certificate cert, String algorithm)
         throws NoSuchAlgorithmException, CertificateEncodingException {
      return toHexThumbprint(MessageDigest.getInstance(digestName(algorithm)).digest(cert.getEncoded()), false);
   }

   /** Unchecked form: IllegalArgumentException for an unknown algorithm or a bad certificate. */
   public static String calcThumbprint(Certificate cert, String algorithm, boolean lowerCase) {
      try {
         return toHexThumbprint(MessageDigest.getInstance(digestName(algorithm)).digest(cert.getEncoded()), lowerCase);
      } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
         throw new IllegalArgumentException("Cannot compute thumbprint: " + e.getMessage(), e);
      }
   }

   /** Thumbprint of a PEM certificate; IllegalArgumentException when it cannot be parsed. */
   public static String calcThumbprint(String pemCertificate, String algorithm, boolean lowerCase) {
      try {
         return calcThumbprint(convertPemToX509Certificate(pemCertificate), algorithm, lowerCase);
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Invalid certificate: " + e.getMessage(), e);
      }
   }

   /** True when the text is a hex thumbprint of 20 bytes (SHA-1), with or without colons. */
   public static boolean isSHA1Thumbprint(String thumbprint) {
      if (thumbprint == null) {
         return false;
      }
      final String hex = thumbprint.trim().replace(":", "");
      return hex.length() == 40 && hex.matches("[0-9a-fA-F]+");
   }

   /** A hex thumbprint (colons allowed) as base64 of its bytes; null when it is not hex. */
   public static String hex2base64Safe(String hexThumbprint) {
      if (hexThumbprint == null) {
         return null;
      }
      final String hex = hexThumbprint.trim().replace(":", "");
      if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
         return null;
      }
      final byte[] bytes = new byte[hex.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return Base64.getEncoder().encodeToString(bytes);
   }

   /** Parses one PEM certificate (or bare base64 DER); CertificateException if it cannot. */
   public static X509Certificate convertPemToX509Certificate(String pem) throws CertificateException {
      if (pem == null) {
         throw new CertificateException("No certificate");
      }
      try {
         byte[] data = pem.getBytes(StandardCharsets.US_ASCII);
         if (!pem.contains("-----BEGIN")) {
            data = Base64.getMimeDecoder().decode(pem.trim());
         }
         return (X509Certificate) CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(data));
      } catch (IllegalArgumentException e) {
         throw new CertificateException("Invalid certificate: " + e.getMessage(), e);
      }
   }

   /** An in-memory trust store holding the given PEM certificates (aliases "cert0", "cert1"...). */
   public static KeyStore keyStoreFromSslTrust(String[] sslTrust) {
      try {
         final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
         ks.load(null, null);
         if (sslTrust != null) {
            for (int i = 0; i < sslTrust.length; i++) {
               ks.setCertificateEntry("cert" + i, convertPemToX509Certificate(sslTrust[i]));
            }
         }
         return ks;
      } catch (GeneralSecurityException | IOException e) {
         throw new IllegalStateException("Cannot create trust store", e);
      }
   }

   /**
    * Connects to host:port over TLS and returns the chain the server presents. With no trust
    * managers the chain is taken whatever it is; otherwise the given trust managers must accept it.
    */
   public static X509Certificate[] getServerCert(String host, int port, TrustManager[] trustManagers)
         throws IOException, GeneralSecurityException {
      final AtomicReference<X509Certificate[]> chainRef = new AtomicReference<>();
      final X509TrustManager delegate = firstX509(trustManagers);
      final X509TrustManager capturing = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client certificates are not checked here");
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            chainRef.set(chain);
            if (delegate != null) {
               delegate.checkServerTrusted(chain, authType);
            }
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      final SSLContext ctx = SSLContext.getInstance(DefaultConfiguration.getInstance().getSslContextProtocol());
      ctx.init(null, new TrustManager[] { capturing }, null);
      try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(InetUtil.stripBrackets(host), port)) {
         socket.setSoTimeout(30000);
         socket.startHandshake();
      }
      final X509Certificate[] chain = chainRef.get();
      if (chain == null) {
         throw new CertificateException("No certificate received from " + host + ":" + port);
      }
      return chain;
   }

   private static X509TrustManager firstX509(TrustManager[] tms) {
      if (tms != null) {
         for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
               return (X509TrustManager) tm;
            }
         }
      }
      return null;
   }
}
