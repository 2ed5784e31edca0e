/* Stand-in for the helper library's certificate checks and conversions; toPEM writes a certificate
 * as PEM text (base64 of its DER encoding, 64 characters a line). validate checks a server
 * certificate chain: dates, signature algorithm (SHA-1 and MD5 only when legacy algorithms are
 * allowed), key length (RSA/DSA below 1024 bits refused, below 2048 warned; EC below 256 refused),
 * the host name (subject alternative names, else the common name) and trust (PKIX path to the trust
 * store, or the leaf itself in it). getSslError names such a failure for the user. */
package com.vmware.jvsl.util;

import com.vmware.jvsl.util.exception.InsecureKeyLengthException;
import com.vmware.jvsl.util.exception.UnacceptableAlgException;
import com.vmware.jvsl.util.exception.UnacceptableKeyLengthException;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

public final class CertificateValidator {

   private CertificateValidator() {
   }

   /** Null for no certificate. */
   public static String toPEM(X509Certificate cert) throws CertificateEncodingException {
      if (cert == null) {
         return null;
      }
      String body = new String(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encode(cert.getEncoded()), StandardCharsets.US_ASCII);
      return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
   }

   /** Hostname mismatch between the certificate and the address it was reached at. */
   public static final class HostnameMismatchException extends CertificateException {
      private static final long serialVersionUID = 1L;

      HostnameMismatchException(String message) {
         super(message);
      }
   }

   /** As validate(host, chain, trustStore, allowLegacyAlgo), for the chain under alias in a key store file. */
   public static void validate(String host, String keyStoreLocation, String keyStorePassword, String alias,
         String trustStoreLocation, String trustStorePassword, boolean allowLegacyAlgo) throws Exception {
      final KeyStore ks = KeyStoreUtil.loadKeystore(keyStoreLocation, keyStorePassword);
      final X509Certificate[] chain = chainOf(ks, alias);
      final KeyStore ts = KeyStoreUtil.loadKeystore(trustStoreLocation, trustStorePassword);
      validate(host, chain, ts, allowLegacyAlgo);
   }

   /** As validate(host, chain, trustStore, false): legacy signature algorithms are refused. */
   public static void validate(String host, X509Certificate[] chain, KeyStore trustStore) throws Exception {
      validate(host, chain, trustStore, false);
   }

   public static void validate(String host, X509Certificate[] chain, KeyStore trustStore, boolean allowLegacyAlgo)
         throws Exception {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("No certificate");
      }
      final X509Certificate leaf = chain[0];
      for (X509Certificate c : chain) {
         c.checkValidity();
      }
      final String alg = leaf.getSigAlgName().toUpperCase(Locale.ROOT);
      if (!allowLegacyAlgo && (alg.contains("SHA1") || alg.contains("MD5") || alg.contains("MD2"))) {
         throw new UnacceptableAlgException("Certificate signature algorithm " + leaf.getSigAlgName() + " is not accepted");
      }
      checkKeyLength(leaf.getPublicKey());
      if (host != null && !matchesHost(leaf, InetUtil.stripBrackets(host))) {
         throw new HostnameMismatchException("Certificate of " + leaf.getSubjectX500Principal().getName()
               + " does not match host " + host);
      }
      if (trustStore != null) {
         checkTrusted(chain, trustStore);
      }
   }

   private static void checkKeyLength(PublicKey key) throws CertificateException {
      int bits = -1;
      int refuseBelow = 1024;
      int warnBelow = 2048;
      if (key instanceof RSAPublicKey) {
         bits = ((RSAPublicKey) key).getModulus().bitLength();
      } else if (key instanceof DSAPublicKey) {
         bits = ((DSAPublicKey) key).getParams().getP().bitLength();
      } else if (key instanceof ECPublicKey) {
         bits = ((ECPublicKey) key).getParams().getOrder().bitLength();
         refuseBelow = 256;
         warnBelow = 256;
      }
      if (bits < 0) {
         return;
      }
      if (bits < refuseBelow) {
         throw new UnacceptableKeyLengthException("Key length " + bits + " is not accepted");
      }
      if (bits < warnBelow) {
         throw new InsecureKeyLengthException("Key length " + bits + " is shorter than " + warnBelow);
      }
   }

   static boolean matchesHost(X509Certificate cert, String host) throws CertificateException {
      final Collection<List<?>> sans = cert.getSubjectAlternativeNames();
      boolean hadNames = false;
      if (sans != null) {
         for (List<?> san : sans) {
            final int type = (Integer) san.get(0);
            if (type == 2 || type == 7) {
               hadNames = true;
               if (nameMatches(String.valueOf(san.get(1)), host)) {
                  return true;
               }
            }
         }
      }
      if (hadNames) {
         return false;
      }
      for (String part : cert.getSubjectX500Principal().getName().split(",")) {
         final String p = part.trim();
         if (p.startsWith("CN=") && nameMatches(p.substring(3), host)) {
            return true;
         }
      }
      return false;
   }

   private static boolean nameMatches(String pattern, String host) {
      final String p = pattern.toLowerCase(Locale.ROOT);
      final String h = host.toLowerCase(Locale.ROOT);
      if (p.equals(h) || InetUtil.canonicalizeIpv6Address(p).equals(InetUtil.canonicalizeIpv6Address(h))) {
         return true;
      }
      if (p.startsWith("*.")) {
         final int dot = h.indexOf('.');
         return dot > 0 && h.substring(dot).equals(p.substring(1));
      }
      return false;
   }

   private static void checkTrusted(X509Certificate[] chain, KeyStore trustStore) throws Exception {
      for (String alias : java.util.Collections.list(trustStore.aliases())) {
         final Certificate c = trustStore.getCertificate(alias);
         if (c != null && c.equals(chain[0])) {
            return;
         }
      }
      final PKIXParameters params = new PKIXParameters(trustStore);
      params.setRevocationEnabled(false);
      CertPathValidator.getInstance("PKIX").validate(
            CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), params);
   }

   /**
    * Certificates of the key store entry alias (the leaf first) whose end date is before
    * warningTime, as subject name to end date ("yyyy-MM-dd HH:mm:ss z"); empty when none is.
    */
   public static Map<String, String> validateCertificateExpiration(String keyStoreLocation, String keyStorePassword,
         String alias, ZonedDateTime warningTime) throws Exception {
      final X509Certificate[] chain = chainOf(KeyStoreUtil.loadKeystore(keyStoreLocation, keyStorePassword), alias);
      final Date limit = Date.from(warningTime.toInstant());
      final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ROOT);
      final Map<String, String> result = new LinkedHashMap<>();
      for (X509Certificate c : chain) {
         if (c.getNotAfter().before(limit)) {
            result.put(c.getSubjectX500Principal().getName(), fmt.format(c.getNotAfter()));
         }
      }
      return result;
   }

   private static X509Certificate[] chainOf(KeyStore ks, String alias) throws Exception {
      Certificate[] chain = ks.getCertificateChain(alias);
      if (chain == null || chain.length == 0) {
         final Certificate single = ks.getCertificate(alias);
         if (single == null) {
            throw new CertificateException("No certificate under alias " + alias);
         }
         chain = new Certificate[] { single };
      }
      final X509Certificate[] result = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
         result[i] = (X509Certificate) chain[i];
      }
      return result;
   }

   /** A short message for a certificate or TLS failure anywhere in e's causes, or null for other failures. */
   public static String getSslError(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause()) {
         if (t instanceof HostnameMismatchException) {
            return "BADHOST: " + t.getMessage();
         }
         if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
            return "BADDATE: " + t.getMessage();
         }
         if (t instanceof CertPathValidatorException) {
            return "UNTRUSTED: " + t.getMessage();
         }
         if (t instanceof SSLException) {
            return "SSLERROR: " + t.getMessage();
         }
         if (t.getCause() == t) {
            break;
         }
      }
      return null;
   }
}
