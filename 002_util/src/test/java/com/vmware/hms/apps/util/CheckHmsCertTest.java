package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** checkhmscert checks the key store's "jetty" certificate against the trust store of javax.net.ssl.trustStore. */
public class CheckHmsCertTest {

   @TempDir
   Path dir;

   private AppRunner.Run check(Path keyStore, Path trustStore) throws Exception {
      // The trust store goes in as a JVM property while the key store is a command option, so each
      // test can pair any two of them.
      return AppRunner.run(dir, Collections.singletonList("-Djavax.net.ssl.trustStore=" + trustStore),
            "-cmd", "checkhmscert", "-config", AppRunner.writeConfig(dir).toString(), "-hmsaddress", "127.0.0.1",
            "-keystore", keyStore.toString(), "-keystorepasswd", TestCerts.PASSWORD,
            "-truststorepasswd", TestCerts.PASSWORD, "-allowlegacyhashalgo", "false");
   }

   @Test
   public void trustedCertificateForTheAddressIsOk() throws Exception {
      final Path ks = TestCerts.keyStore(dir, "hms-keystore");

      final AppRunner.Run run = check(ks, TestCerts.trustStore(dir, "hms-truststore", ks));

      assertEquals(0, run.exitCode, run.toString());
      assertEquals("OK", run.stdout.trim(), run.toString());
   }

   @Test
   public void certificateMissingFromTheTrustStoreEndsWithOne() throws Exception {
      final Path ks = TestCerts.keyStore(dir, "hms-keystore");
      final Path other = TestCerts.keyStore(dir, "other-keystore");

      // The trust store is built from other-keystore rather than from ks.
      final AppRunner.Run run = check(ks, TestCerts.trustStore(dir, "other-truststore", other));

      assertEquals(1, run.exitCode, run.toString());
      assertTrue(run.stdout.startsWith("UNTRUSTED: "), run.toString());
   }
}
