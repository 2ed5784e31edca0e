/*
 * Starts one StandInHost for the whole class and runs the certificate commands against it in child
 * JVMs. The host's lookup service and VC URLs both present a certificate with thumbprint
 * host.thumbprint. Each run gets its trust store through the javax.net.ssl.trustStore system
 * property: either the host's own, or one built from an unrelated key store. Each run's JSON
 * output is parsed from stdout.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * vccertsummary, lookupservicecertsummary and lookupservicecheck against the host stand-in: the
 * certificate each server presents, whether it validates against javax.net.ssl.trustStore, and
 * whether the lookup service's record of the VC matches the VC's own certificate.
 */
public class CertSummaryTest {

   @TempDir
   static Path dir;

   private static StandInHost host;

   @BeforeAll
   public static void start() throws Exception {
      host = new StandInHost(dir);
   }

   @AfterAll
   public static void stop() throws Exception {
      // Guarded because start may have thrown before host was set.
      if (host != null) {
         host.close();
      }
   }

   private static AppRunner.Run app(Path trustStore, String... args) throws Exception {
      // Inserts -cmd and -config ahead of the command's own options. For {vccertsummary, -url, u,
      // -truststorepasswd, p}, five entries, all has eight: -cmd vccertsummary -config path -url u
      // -truststorepasswd p.
      final String[] all = new String[args.length + 3];
      all[0] = "-cmd";
      all[1] = args[0];
      all[2] = "-config";
      all[3] = AppRunner.writeConfig(dir).toString();
      System.arraycopy(args, 1, all, 4, args.length - 1);
      return AppRunner.run(dir, Collections.singletonList("-Djavax.net.ssl.trustStore=" + trustStore), all);
   }

   private static JsonNode json(AppRunner.Run run) throws Exception {
      // Each command exits with 0 even when it reports an untrusted certificate; the verdict is in
      // the JSON.
      assertEquals(0, run.exitCode, run.toString());
      return new ObjectMapper().readTree(run.stdout);
   }

   @Test
   public void vcCertSummaryShowsTheTrustedVcCertificate() throws Exception {
      final JsonNode summary = json(app(host.trustStore, "vccertsummary", "-url", host.vcUrl(),
            "-truststorepasswd", TestCerts.PASSWORD));

      assertEquals(host.thumbprint, summary.get("thumbprint").asText());
      assertEquals("true", summary.get("valid").asText());
   }

   @Test
   public void lookupServiceCertSummaryReportsAnUntrustedCertificate() throws Exception {
      final Path other = TestCerts.trustStore(dir, "other-truststore", TestCerts.keyStore(dir, "other"));

      final JsonNode summary = json(app(other, "lookupservicecertsummary", "-url", host.lsUrl(),
            "-truststorepasswd", TestCerts.PASSWORD));

      assertEquals(host.thumbprint, summary.get("thumbprint").asText());
      // The thumbprint is still reported; only valid differs, compared as text against true.
      assertNotEquals("true", summary.get("valid").asText());
   }

   @Test
   public void lookupServiceCheckFindsTheVcRegisteredWithItsThumbprint() throws Exception {
      final JsonNode report = json(app(host.trustStore, "lookupservicecheck", "-ls", host.lsUrl(),
            "-lsthumbprint", host.thumbprint, "-truststorepasswd", TestCerts.PASSWORD, "-vc", host.vcUrl()));

      assertEquals("ok", report.get("result").asText(), report.toString());
      // The VC uuid that the lookup service recorded must match host.vcUuid.
      assertEquals(host.vcUuid, report.get("vc").get("uuid").asText());
   }

   @Test
   public void lookupServiceCheckRefusesAnUntrustedLookupServiceWithAnotherThumbprint() throws Exception {
      final Path other = TestCerts.trustStore(dir, "other2-truststore", TestCerts.keyStore(dir, "other2"));

      final JsonNode report = json(app(other, "lookupservicecheck", "-ls", host.lsUrl(),
            "-lsthumbprint", "00:11", "-truststorepasswd", TestCerts.PASSWORD, "-vc", host.vcUrl()));

      // Given a non-matching thumbprint 00:11 and a trust store from another key store, the
      // command rejects the lookup service, so no VC record is reported.
      assertEquals("lsthumbprint_not_accepted", report.get("result").asText(), report.toString());
      assertEquals(true, report.get("vc").isNull());
   }
}
