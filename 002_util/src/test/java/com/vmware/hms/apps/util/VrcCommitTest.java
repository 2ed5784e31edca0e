/*
 * Drives vrcprepare and vrccommit through AppRunner, using a shared StandInHost, an ApplianceConf
 * built from the host's service-account file, and a key store generated in the temp dir. The one
 * test prepares with the lock to get a token, then commits settings under that token. It checks
 * the configuration and extension files the commit writes. It then prepares again to show the lock
 * was freed. Both commands print their JSON response after a marker, and response parses it.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * vrcprepare takes the appliance configuration lock (/opt/vmware/hms/conf/config.lock) and vrccommit
 * commits settings under its token, against the host stand-in. The commit checks the service
 * account's rights on the VC the lookup service names, then configures the appliance: its
 * configuration, the embedded database and the extension description (the appliance stand-in's
 * programs, stubs/appliance, installed).
 */
public class VrcCommitTest {

   /**
    * EMBEDDED_DB_CFG is only checked for existence, to decide whether the test runs at all.
    * EXTENSION is read after the commit and removed afterwards when the test created it.
    */
   private static final Path EMBEDDED_DB_CFG = ApplianceConf.CONF_DIR.resolve("embedded_db.cfg");
   private static final Path EXTENSION = ApplianceConf.CONF_DIR.resolve("extension.xml");

   @TempDir
   static Path dir;

   private static StandInHost host;
   private static ApplianceConf conf;
   private static Path keyStore;

   @BeforeAll
   public static void start() throws Exception {
      host = new StandInHost(dir);
      conf = new ApplianceConf(dir, StandInHost.serviceAccountFile(dir));
      // The key store is handed to every command through -keystore in app.
      keyStore = TestCerts.keyStore(dir, "hms-keystore");
   }

   @AfterAll
   public static void stop() throws Exception {
      // conf is closed before host, the reverse of their creation order, and each is null-checked
      // in case start failed partway.
      if (conf != null) {
         conf.close();
      }
      if (host != null) {
         host.close();
      }
   }

   private static AppRunner.Run app(String cmd, String... rest) throws Exception {
      // The commands reach the VC through the lookup-service URL and its thumbprint from the host,
      // not through a host and port.
      final List<String> args = new ArrayList<>(Arrays.asList("-cmd", cmd, "-config",
            AppRunner.writeConfig(dir).toString(), "-ls", host.lsUrl(), "-lsthumbprint", host.thumbprint,
            "-keystore", keyStore.toString()));
      args.addAll(Arrays.asList(rest));
      return AppRunner.run(dir, Collections.emptyList(), args.toArray(new String[0]));
   }

   /** The JSON the command prints after its VR_CONFIG_RESPONSE_JSON_BEGIN marker. */
   private static JsonNode response(AppRunner.Run run) throws Exception {
      final String marker = "VR_CONFIG_RESPONSE_JSON_BEGIN";
      assertTrue(run.stdout.contains(marker), run.toString());
      // Parsing starts right after the first marker, so log text printed before it is skipped.
      // Example: "log\nVR_CONFIG_RESPONSE_JSON_BEGIN{...}" parses as {...}.
      return new ObjectMapper().readTree(run.stdout.substring(run.stdout.indexOf(marker) + marker.length()));
   }

   @Test
   public void commitUnderThePrepareTokenConfiguresTheAppliance() throws Exception {
      // assumeTrue skips the test instead of failing it when the appliance programs are not
      // installed.
      assumeTrue(Files.exists(EMBEDDED_DB_CFG), "the appliance stand-in is not installed (stubs/appliance/install.sh)");
      final JsonNode prepared = response(app("vrcprepare", "-lock", "true"));
      // A null errorId means the prepare succeeded, and the token it returns is what vrccommit
      // must present.
      assertTrue(prepared.get("errorId").isNull(), prepared.toString());
      final String token = prepared.get("token").asText();

      // This is recorded before the commit, so cleanup deletes the extension file only when this
      // test created it and leaves an earlier one in place.
      final boolean hadExtension = Files.exists(EXTENSION);
      try {
         // The settings JSON carries the site name and admin mail that the assertions below look
         // for in the written files.
         final AppRunner.Run commit = app("vrccommit", "-vcuuid", host.vcUuid, "-token", token, "-settings",
               "{\"hms-sitename\":\"site-2\",\"hms-localvc-adminmail\":\"admin@127.0.0.1\",\"vm-mo-id\":\"vm-34\"}");
         assertEquals(0, commit.exitCode, commit.toString());
         assertTrue(response(commit).get("errorId").isNull(), commit.toString());
         // Reads ApplianceConf.CONFIG as UTF-8 and looks for the site-name element, which shows
         // the setting reached the configuration file.
         assertTrue(new String(Files.readAllBytes(ApplianceConf.CONFIG), StandardCharsets.UTF_8)
               .contains("<hms-sitename>site-2</hms-sitename>"));
         assertTrue(new String(Files.readAllBytes(EXTENSION), StandardCharsets.UTF_8).contains("admin@127.0.0.1"));
      } finally {
         if (!hadExtension) {
            Files.deleteIfExists(EXTENSION);
         }
      }

      // the commit released the lock: the next prepare locks again
      final JsonNode again = response(app("vrcprepare", "-lock", "true"));
      // A second successful lock shows the commit freed the lock; a lock still held would come
      // back as an error here.
      assertTrue(again.get("errorId").isNull(), again.toString());
   }
}
