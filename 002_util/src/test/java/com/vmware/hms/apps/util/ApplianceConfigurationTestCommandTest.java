/*
 * Runs applianceconfigurationtest in a child JVM with an empty lookup service URL and thumbprint
 * and every other setting filled in, then reads the JSON it prints on stdout.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** applianceconfigurationtest reports its first failed check as JSON; without a lookup service that is the first. */
public class ApplianceConfigurationTestCommandTest {

   @TempDir
   Path dir;

   @Test
   public void blankLookupServiceIsReportedAsNotConfigured() throws Exception {
      final AppRunner.Run run = AppRunner.run(dir, Collections.emptyList(), "-cmd", "applianceconfigurationtest",
            "-config", AppRunner.writeConfig(dir).toString(), "-ls", "", "-lsthumbprint", "", "-username", "hms",
            "-keystore", "hms-keystore.p12", "-keystorealias", "jetty", "-keypass", "secret", "-keystorepass", "secret",
            "-hmsserveruuid", "9f82e9ea-e38b-4f8d-b0b7-693ce971dbc4", "-hmsaddress", "127.0.0.1",
            "-hmsvmomiport", "8123", "-serviceattr", "{}");

      // A failed check still ends with exit code 0; the failure is carried in the JSON.
      assertEquals(0, run.exitCode, run.toString());
      final JsonNode response = new ObjectMapper().readTree(run.stdout);
      assertEquals("error.ls.not.configured", response.get("msgId").asText());
      // error.ls.not.configured comes with no message parameters, so params is empty.
      assertEquals(0, response.get("params").size());
   }
}
