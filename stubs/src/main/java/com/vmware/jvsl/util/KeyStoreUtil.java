/* Stand-in for the helper library's key store helpers (java.security): load a key store file (type
 * from the FIPS mode or the file name), build in-memory trust stores from certificates, add the
 * JDK's CA certificates, and take the JVM key/trust store settings from the environment. */
package com.vmware.jvsl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Locale;

public final class KeyStoreUtil {

   /** Environment variable -> JVM system property, applied by setKeystoreSystemPropsFromEnv. */
   private static final String[][] ENV_TO_PROPERTY = {
      { "JAVAX_NET_SSL_KEYSTORE", "javax.net.ssl.keyStore" },
      { "JAVAX_NET_SSL_KEYSTOREPASSWORD", "javax.net.ssl.keyStorePassword" },
      { "JAVAX_NET_SSL_KEYSTORETYPE", "javax.net.ssl.keyStoreType" },
      { "JAVAX_NET_SSL_TRUSTSTORE", "javax.net.ssl.trustStore" },
      { "JAVAX_NET_SSL_TRUSTSTOREPASSWORD", "javax.net.ssl.trustStorePassword" },
      { "JAVAX_NET_SSL_TRUSTSTORETYPE", "javax.net.ssl.trustStoreType" },
   };

   private KeyStoreUtil() {
   }

   /** The key store type for a file: BCFKS in FIPS mode or for .bcfks/.bks, PKCS12 for .p12/.pfx, else the JVM default. */
   public static String keystoreType(String location) {
      final String l = location == null ? "" : location.toLowerCase(Locale.ROOT);
      if (DefaultConfiguration.getInstance().isFipsMode() || l.endsWith(".bcfks") || l.endsWith(".bks")) {
         return "BCFKS";
      }
      if (l.endsWith(".p12") || l.endsWith(".pfx")) {
         return "PKCS12";
      }
      return KeyStore.getDefaultType();
   }

   public static KeyStore loadKeystore(String location, String password)
         throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
      final KeyStore ks = KeyStore.getInstance(keystoreType(location));
      try (InputStream in = new FileInputStream(location)) {
         ks.load(in, password == null ? null : password.toCharArray());
      }
      return ks;
   }

   /** The trust store at location plus every CA certificate of the JDK's cacerts. */
   public static KeyStore loadTruststoreWithJdkCacerts(String location, String password)
         throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
      final KeyStore ks = loadKeystore(location, password);
      final File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security"
            + File.separator + "cacerts");
      if (cacerts.isFile()) {
         final KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
         try (InputStream in = new FileInputStream(cacerts)) {
            jdk.load(in, null);
         }
         for (String alias : Collections.list(jdk.aliases())) {
            final Certificate c = jdk.getCertificate(alias);
            if (c != null && !ks.containsAlias("jdk-" + alias)) {
               ks.setCertificateEntry("jdk-" + alias, c);
            }
         }
      }
      return ks;
   }

   /** An in-memory trust store of the given certificates (aliases "cert0", "cert1"...). */
   public static KeyStore createKeystore(X509Certificate... certificates)
         throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
      final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      if (certificates != null) {
         for (int i = 0; i < certificates.length; i++) {
            ks.setCertificateEntry("cert" + i, certificates[i]);
         }
      }
      return ks;
   }

   /** Copies JAVAX_NET_SSL_* environment variables to the javax.net.ssl.* properties not set yet. */
   public static void setKeystoreSystemPropsFromEnv() {
      for (String[] m : ENV_TO_PROPERTY) {
         final String v = System.getenv(m[0]);
         if (v != null && System.getProperty(m[1]) == null) {
            System.setProperty(m[1], v);
         }
      }
   }
}
