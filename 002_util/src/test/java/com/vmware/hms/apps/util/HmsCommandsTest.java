package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * as the point where it needs the server.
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
      final List<String> args = new ArrayList<>(Arrays.asList("-cmd", cmd, "-config",
            AppRunner.writeConfig(dir).toString(), "-ls", host.lsUrl(), "-lsthumbprint", host.thumbprint, "-host",
            "127.0.0.1", "-port", host.port, "-thumbprint", host.thumbprint, "-extkey", "com.vmware.vcHms"));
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
}
