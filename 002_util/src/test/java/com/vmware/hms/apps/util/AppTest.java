/*
 * Tests the appliance helper App from outside in three ways. It runs an unknown command in a child
 * JVM. It checks the set of command class names in App.COMMANDS. It runs the H5 cleanup action
 * against a small main class packed as the h5-config-tool jar at its appliance path. The cleanup
 * tests read back the arguments the tool received, and one makes the tool flood its stderr.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AppTest {

   @TempDir
   Path dir;

   @Test
   public void unknownCommandEndsWithOneAndSaysSo() throws Exception {
      final Path config = AppRunner.writeConfig(dir);

      final AppRunner.Run run = AppRunner.run(dir, Collections.emptyList(),
            "-cmd", "NoSuchCommand", "-config", config.toString());

      assertEquals(1, run.exitCode, run.toString());
      // The name is reported lower-cased, and stdout and stderr are joined so the test does not
      // depend on which stream carries the message.
      assertTrue((run.stdout + run.stderr).contains("Unknown command: nosuchcommand"), run.toString());
   }

   @Test
   public void everyCommandIsReachableByItsClassName() {
      final Set<String> names = new HashSet<>();
      for (App command : App.COMMANDS) {
         // Locale.ENGLISH keeps the lower-casing independent of the default locale; the set also
         // merges two commands of the same class into one name.
         names.add(command.getClass().getSimpleName().toLowerCase(Locale.ENGLISH));
      }

      // These are the 21 expected names; a command added to or removed from App.COMMANDS has to be
      // added or removed here too.
      assertEquals(new HashSet<>(Arrays.asList("vrcprepare", "vrccommit", "vrcrelease",
            "applianceconfigurationtest", "lookupservicecheck", "checkhmscert", "checkversion", "vccertsummary",
            "lookupservicecertsummary", "getcertificate", "existingserviceregistration",
            "removeserviceregistration", "dumpls", "generatesupportbundle", "listsupportbundles",
            "deletesupportbundle", "waithms", "getsitename", "droppasswd", "customizehmslog4j",
            "enablehbrsyslog")), names);
   }

   /**
    * Stands in for the h5-config-tool jar: writes its arguments, one a line, to args.txt in its
    * working directory and copies stderr.txt from there, where present, to its stderr.
    */
   public static final class H5ConfigTool {
      public static void main(String[] args) throws Exception {
         // The relative paths resolve against the tool's working directory, which the test expects
         // to be /opt/vmware/dr-client/lib, since that is where it places stderr.txt and reads
         // args.txt.
         Files.write(Paths.get("args.txt"), Arrays.asList(args));
         if (Files.exists(Paths.get("stderr.txt"))) {
            System.err.write(Files.readAllBytes(Paths.get("stderr.txt")));
            System.err.flush();
         }
      }
   }

   /**
    * Runs H5ConfigToolCleanupAction with the given SSO password against H5ConfigTool installed at the
    * jar's appliance path (removed afterwards), the tool writing toolStderr to its stderr; returns the
    * arguments the tool got.
    */
   private List<String> h5Cleanup(String password, byte[] toolStderr) throws Exception {
      final Path drClient = Paths.get("/opt/vmware/dr-client");
      // The helper writes into the whole /opt/vmware/dr-client tree and then deletes it, so it
      // skips the test rather than touch an existing installation.
      assumeFalse(Files.exists(drClient), "a DR client is installed at " + drClient);
      final Path jar = drClient.resolve("webapps/dr/WEB-INF/lib/h5-config-tool.jar");
      final Path workDir = drClient.resolve("lib");
      final Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, H5ConfigTool.class.getName());
      // Class-Path takes URLs, so the location of the test's code source is written as its URL
      // string.
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
            H5ConfigTool.class.getProtectionDomain().getCodeSource().getLocation().toString());
      // Puts an appliance configuration naming sa.json in place for the run; closing it restores
      // what was there before.
      try (ApplianceConf conf = new ApplianceConf(dir, dir.resolve("sa.json"))) {
         Files.createDirectories(workDir);
         Files.createDirectories(jar.getParent());
         try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            // the manifest alone: the tool's class comes from this test's classes
         }
         Files.write(workDir.resolve("stderr.txt"), toolStderr);
         // The action must finish within 60 seconds. assertTimeoutPreemptively runs it on another
         // thread and abandons it on timeout, so a blocked pipe fails the test instead of hanging
         // it.
         assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new H5ConfigToolCleanupAction().run(new String[] {
               "-ls", "https://127.0.0.1/lookupservice/sdk", "-lsthumbprint", "AA:BB", "-ssousername",
               "administrator@vsphere.local", "-ssopassword", password, "-apphost", "127.0.0.1" }));
         return Files.readAllLines(workDir.resolve("args.txt"), StandardCharsets.UTF_8);
      } finally {
         try (Stream<Path> paths = Files.walk(drClient)) {
            // Reverse order puts each entry before its parent directory, so every directory is
            // already empty when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
         }
      }
   }

   @Test
   public void h5CleanupPassesAPasswordWithASpaceWhole() throws Exception {
      final List<String> args = h5Cleanup("pass word", new byte[0]);

      // The value after --pscPassword must arrive as one argument, not split at the space.
      assertEquals("pass word", args.get(args.indexOf("--pscPassword") + 1), args.toString());
   }

   @Test
   public void h5CleanupEndsWhenTheToolWritesMoreToStderrThanAPipeHolds() throws Exception {
      // 300000 bytes is far more than a common OS pipe buffer, so a parent that waits for the tool
      // without reading its stderr would block.
      final byte[] stderr = new byte[300000];
      Arrays.fill(stderr, (byte) 'x');

      // --cleanup comes first among the arguments read back from args.txt.
      assertEquals("--cleanup", h5Cleanup("secret", stderr).get(0));
   }
}
