package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
 * The commands that reach the replication server through the VC (waithms and the support bundle
 * commands), run against the host stand-in with no server: each logs in with the service account
 * named by the appliance configuration at /opt/vmware/hms/conf (restored afterwards) and goes as far
 * as the point where it needs the server; the support bundle commands run once more against a running
 * server registered in a stand-in's VC (RunningServer, on the test database).
 */
public class HmsCommandsTest {

   @TempDir
   static Path dir;

   private static StandInHost host;
   private static ApplianceConf conf;

   @BeforeAll
   public static void start() throws Exception {
      host = new StandInHost(dir);
      conf = new ApplianceConf(dir, StandInHost.serviceAccountFile(dir));
   }

   @AfterAll
   public static void stop() throws Exception {
      if (conf != null) {
         conf.close();
      }
      if (host != null) {
         host.close();
      }
   }

   private static AppRunner.Run app(String cmd, String... rest) throws Exception {
      return app(host, cmd, rest);
   }

   private static AppRunner.Run app(StandInHost vc, String cmd, String... rest) throws Exception {
      final List<String> args = new ArrayList<>(Arrays.asList("-cmd", cmd, "-config",
            AppRunner.writeConfig(dir).toString(), "-ls", vc.lsUrl(), "-lsthumbprint", vc.thumbprint, "-host",
            "127.0.0.1", "-port", vc.port, "-thumbprint", vc.thumbprint, "-extkey", RunningServer.EXTENSION_KEY));
      args.addAll(Arrays.asList(rest));
      return AppRunner.run(dir, Collections.emptyList(), args.toArray(new String[0]));
   }

   /** waithms first asks "/sbin/service hms status"; with no hms service it ends with 10 at once. */
   @Test
   public void waitHmsEndsWithTenWhenTheServiceIsNotRunning() throws Exception {
      final AppRunner.Run run = app("waithms");

      assertEquals(WaitHms.SERVICE_NOT_RUNNING_EXITCODE, run.exitCode, run.toString());
      assertTrue(run.stdout.contains("Service not running"), run.toString());
   }

   /** The server's address comes from its extension on the VC: none is registered here. */
   @Test
   public void supportBundleCommandsNeedTheServerExtensionOnTheVc() throws Exception {
      for (String[] cmd : new String[][] { { "listsupportbundles" }, { "generatesupportbundle" },
            { "deletesupportbundle", "-supportbundlekey", "bundle-1" } }) {
         final AppRunner.Run run = app(cmd[0], Arrays.copyOfRange(cmd, 1, cmd.length));

         assertEquals(1, run.exitCode, run.toString());
         // found no extension "com.vmware.vcHms" after logging in to the VC with the service account
         assertTrue((run.stdout + run.stderr).contains("Extension.getServer()"), run.toString());
      }
   }

   /** The JSON line (starting with start) that a command prints on stdout. */
   private static JsonNode json(AppRunner.Run run, String start) throws Exception {
      for (String line : run.stdout.split("\\R")) {
         if (line.startsWith(start)) {
            return new ObjectMapper().readTree(line);
         }
      }
      throw new AssertionError("no JSON in " + run);
   }

   private static boolean listed(JsonNode bundles, String key) {
      for (JsonNode b : bundles) {
         if (key.equals(b.get("key").asText())) {
            return true;
         }
      }
      return false;
   }

   /** Generate makes a bundle (an archive in the server's support folder), list shows it, delete removes it. */
   @Test
   public void supportBundleIsGeneratedListedAndDeletedOnTheServer() throws Exception {
      assumeTrue(RunningServer.databaseGiven(), "no test database given (hms.test.db.url)");
      final Path serverDir = Files.createDirectories(dir.resolve("server"));
      try (StandInHost vc = new StandInHost(serverDir, "0", "--site", "test-site");
            RunningServer server = new RunningServer(serverDir, vc)) {
         final AppRunner.Run generated = app(vc, "generatesupportbundle");
         assertEquals(0, generated.exitCode, generated.toString());
         final String key = json(generated, "{").get("key").asText();
         final Path bundle = server.supportFolder().resolve(key).resolve("bundle.tar.gz");
         assertTrue(Files.size(bundle) > 0, generated.toString());

         final AppRunner.Run listed = app(vc, "listsupportbundles");
         assertEquals(0, listed.exitCode, listed.toString());
         assertTrue(listed(json(listed, "["), key), listed.toString());

         final AppRunner.Run deleted = app(vc, "deletesupportbundle", "-supportbundlekey", key);
         assertEquals(0, deleted.exitCode, deleted.toString());
         assertFalse(Files.exists(bundle.getParent()), deleted.toString());
         final AppRunner.Run after = app(vc, "listsupportbundles");
         assertEquals(0, after.exitCode, after.toString());
         assertFalse(listed(json(after, "["), key), after.toString());
      }
   }
}
