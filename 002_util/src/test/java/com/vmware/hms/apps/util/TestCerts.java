/*
 * Builds PKCS12 key and trust stores for tests by running the JDK's keytool through Subprocess,
 * then reads them back with java.security.KeyStore. keyStore must run before trustStore, because
 * trustStore exports the certificate of the key store's ALIAS entry to a DER file and imports it
 * into a new store under a second alias. load and certificate open any store these helpers write,
 * since every store and key uses the one shared PASSWORD.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.hms.apps.util.subprocess.Subprocess;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/** Key and trust stores made with the JDK's keytool for the certificate commands. */
final class TestCerts {

   static final String PASSWORD = "secret";
   static final String ALIAS = "jetty";

   private TestCerts() {
   }

   /**
    * Prepends the keytool path to the given arguments and runs them, so callers pass only
    * keytool's own options.
    */
   private static void keytool(String... args) throws Exception {
      final String[] cmd = new String[args.length + 1];
      // The keytool path comes from the running JVM's java.home, so the stores match the JDK the
      // tests run on and PATH is never consulted.
      cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      System.arraycopy(args, 0, cmd, 1, args.length);
      final Subprocess.ShellResult result = Subprocess.exec(cmd);
      // A nonzero exit fails the calling test at once, with the ShellResult's text as the failure
      // message.
      assertEquals(0, result.getExitCode(), result.toString());
   }

   /** A PKCS12 key store with a self-signed 2048-bit RSA key under alias "jetty" for 127.0.0.1. */
   static Path keyStore(Path dir, String name) throws Exception {
      final Path ks = dir.resolve(name + ".p12");
      // The SAN entry for the loopback IP lets a host-name-checking TLS client accept the
      // certificate when it connects by IP, and the certificate is valid for 30 days.
      keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-keystore", ks.toString(),
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt");
      return ks;
   }

   /** A PKCS12 trust store holding the certificate of keyStore's "jetty" entry. */
   static Path trustStore(Path dir, String name, Path keyStore) throws Exception {
      final Path cert = dir.resolve(name + ".der");
      // The DER file and the store share the given name and differ only by extension, so the name
      // must differ from the key store's name in the same dir or the .p12 files would clash.
      final Path ts = dir.resolve(name + ".p12");
      keytool("-exportcert", "-alias", ALIAS, "-keystore", keyStore.toString(), "-storetype", "PKCS12",
            "-storepass", PASSWORD, "-file", cert.toString());
      keytool("-importcert", "-alias", "trusted", "-file", cert.toString(), "-keystore", ts.toString(),
            "-storetype", "PKCS12", "-storepass", PASSWORD, "-noprompt");
      return ts;
   }

   static KeyStore load(Path store) throws Exception {
      final KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(store.toFile())) {
         ks.load(in, PASSWORD.toCharArray());
      }
      return ks;
   }

   static X509Certificate certificate(Path keyStore) throws Exception {
      // Returns null for a trust store, because KeyStore.getCertificate gives null for a missing
      // alias and trust stores hold their certificate under "trusted", not ALIAS.
      return (X509Certificate) load(keyStore).getCertificate(ALIAS);
   }
}
