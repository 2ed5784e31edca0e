/*
 * Runs the app's VC-only commands through AppRunner against one StandInHost shared by every test
 * in the class. Before the host starts, the bundled standin/inventory.json resource is read, vm-33
 * gets a password vApp property, and the result is written to the temp dir for the host to load.
 * Each test builds its arguments through app, which adds the config, host, port and thumbprint,
 * and then checks the exit code and printed output. Test order matters for vm-33, whose property
 * one test removes for good.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands that talk to the VC only (checkversion, getsitename, droppasswd), against the host stand-in. */
public class VcCommandsTest {

   @TempDir
   static Path dir;

   private static StandInHost host;

   @BeforeAll
   public static void start() throws Exception {
      // The host loads the rewritten inventory named by --data, and its port, thumbprint and
      // vcUuid fields feed every command below.
      host = new StandInHost(dir, "0", "--data", inventoryWithPasswordProperty().toString());
   }

   /** The stand-in's inventory, with a "password" vApp property on vm-33 (as a deployed appliance VM has). */
   private static Path inventoryWithPasswordProperty() throws Exception {
      final ObjectMapper mapper = new ObjectMapper();
      final JsonNode data;
      try (InputStream in = VcCommandsTest.class.getClassLoader().getResourceAsStream("standin/inventory.json")) {
         data = mapper.readTree(in);
      }
      // findParents("id") returns every object at any depth that has an id field, so vm-33 is
      // found wherever the inventory nests it.
      for (JsonNode o : data.findParents("id")) {
         // Only a match that also has props is changed, because the cast below assumes
         // props.config is a JSON object; set replaces any vAppConfig already there.
         if ("vm-33".equals(o.get("id").asText()) && o.has("props")) {
            ((ObjectNode) o.get("props").get("config")).set("vAppConfig", mapper.readTree(
                  "{\"property\":[{\"key\":0,\"id\":\"password\",\"value\":\"vmware\"},"
                        + "{\"key\":1,\"id\":\"ntp\",\"value\":\"pool.ntp.org\"}]}"));
         }
      }
      // The copy goes into the temp dir, so the classpath resource itself stays unchanged between
      // runs.
      final Path file = dir.resolve("inventory.json");
      mapper.writeValue(file.toFile(), data);
      return file;
   }

   @AfterAll
   public static void stop() throws Exception {
      // host is null if start failed before the host was built, and this check keeps stop from
      // hiding that first error behind a NullPointerException.
      if (host != null) {
         host.close();
      }
   }

   private static AppRunner.Run app(String cmd, String... rest) throws Exception {
      // Each call writes the config again with AppRunner.writeConfig, and the connection flags
      // always come before the command's own arguments.
      final List<String> args = new ArrayList<>(Arrays.asList("-cmd", cmd, "-config",
            AppRunner.writeConfig(dir).toString(), "-host", "127.0.0.1", "-port", host.port, "-thumbprint",
            host.thumbprint));
      args.addAll(Arrays.asList(rest));
      return AppRunner.run(dir, Collections.emptyList(), args.toArray(new String[0]));
   }

   @Test
   public void checkVersionPrintsTheVcAboutInfo() throws Exception {
      final AppRunner.Run run = app("checkversion");

      assertEquals(0, run.exitCode, run.toString());
      // stdout must be a single JSON document for readTree to parse, and instanceUuid is matched
      // to the UUID the host reports.
      final JsonNode about = new ObjectMapper().readTree(run.stdout);
      assertEquals(host.vcUuid, about.get("instanceUuid").asText(), run.toString());
   }

   @Test
   public void getSiteNamePrintsTheVcInstanceName() throws Exception {
      final AppRunner.Run run = app("getsitename", "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD,
            "-vmid", "vm-34");

      assertEquals(0, run.exitCode, run.toString());
      // the stand-in names its VC "vc-" and the site name (default "default-site")
      assertEquals("vc-default-site", run.stdout.trim(), run.toString());
   }

   @Test
   public void dropPasswdLeavesAVmWithoutThePropertyAsItIs() throws Exception {
      // vm-34 never got a password property, because only vm-33 was changed, so the command exits
      // 0 yet reports that it found nothing.
      final AppRunner.Run run = app("droppasswd", "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD,
            "-vmid", "vm-34");

      assertEquals(0, run.exitCode, run.toString());
      assertTrue(run.stdout.contains("VM reconfiguration result: Property not found"), run.toString());
   }

   @Test
   public void dropPasswdRemovesThePasswordPropertyOnce() throws Exception {
      // This test changes the shared host: afterwards vm-33 has no password property for any later
      // test in the class.
      final AppRunner.Run run = app("droppasswd", "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD,
            "-vmid", "vm-33");

      assertEquals(0, run.exitCode, run.toString());
      assertTrue(run.stdout.contains("VM reconfiguration result: success"), run.toString());

      final AppRunner.Run again = app("droppasswd", "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD,
            "-vmid", "vm-33");
      // The second run finds the property already gone, so it prints the same message as for
      // vm-34; its exit code is not checked.
      assertTrue(again.stdout.contains("VM reconfiguration result: Property not found"), again.toString());
   }
}
