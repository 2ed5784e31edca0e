/*
 * Exercises lookup service registration through the tool: one StandInHost, one appliance
 * configuration and one key store are shared by the whole class. app adds the lookup service URL
 * and thumbprint to every command and fails the test on any non-zero exit code. The test dumps the
 * lookup service before registering, after registering and after removing, and checks each time
 * for the fixed server UUID.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * existingserviceregistration, removeserviceregistration and dumpls against the host stand-in's
 * lookup service. The registering commands take their service account file from the appliance
 * configuration at /opt/vmware/hms/conf (restored afterwards); it names the stand-in's administrator.
 */
public class ServiceRegistrationTest {

   /**
    * A fixed UUID that must be absent before registering, so finding it afterwards proves that
    * this test's registration took effect.
    */
   private static final String SERVER_UUID = "5a1e7c3e-0000-4000-8000-00000000a001";

   @TempDir
   static Path dir;

   private static StandInHost host;
   private static ApplianceConf conf;
   private static Path keyStore;

   @BeforeAll
   public static void start() throws Exception {
      host = new StandInHost(dir);
      conf = new ApplianceConf(dir, StandInHost.serviceAccountFile(dir));
      // The key store supplies the certificate and private key that existingserviceregistration is
      // given through -keystore.
      keyStore = TestCerts.keyStore(dir, "hms-keystore");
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

   /**
    * Every call must exit with 0, so a failing command stops the test at the step where it
    * happened rather than at a later dump check.
    */
   private static AppRunner.Run app(String cmd, String... rest) throws Exception {
      final List<String> args = new ArrayList<>(Arrays.asList("-cmd", cmd, "-config",
            AppRunner.writeConfig(dir).toString(), "-ls", host.lsUrl(), "-lsthumbprint", host.thumbprint));
      args.addAll(Arrays.asList(rest));
      final AppRunner.Run run = AppRunner.run(dir, Collections.emptyList(), args.toArray(new String[0]));
      assertEquals(0, run.exitCode, run.toString());
      return run;
   }

   private static String dump() throws Exception {
      return app("dumpls").stdout;
   }

   @Test
   public void registerThenRemoveTheServerForTheVc() throws Exception {
      final String before = dump();
      // Each dumped entry starts with "***" followed by a newline and "serviceName: ", so this
      // checks that the dump lists some services at all.
      assertTrue(before.contains("***\nserviceName: "), before);
      assertFalse(before.contains(SERVER_UUID), before);

      // Nothing needs to listen on port 8123; the address and port are only recorded in the
      // registration, which the url check then reads back.
      app("existingserviceregistration", "-vc", "127.0.0.1", "-vcport", host.port, "-vcthumbprint", host.thumbprint,
            "-keystore", keyStore.toString(), "-keystorealias", TestCerts.ALIAS, "-keystorepass", TestCerts.PASSWORD,
            "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD, "-hmsserveruuid", SERVER_UUID,
            "-hmsaddress", "127.0.0.1", "-hmsvmomiport", "8123", "-serviceattr", "{\"com.vmware.cis.cm.GroupInternalId\":\"test\"}");

      final String registered = dump();
      assertTrue(registered.contains(SERVER_UUID), registered);
      // The registration must be tied to the VC uuid that the StandInHost reported at startup.
      assertTrue(registered.contains("vc_uuid: " + host.vcUuid), registered);
      assertTrue(registered.contains("url: https://127.0.0.1:8123"), registered);

      // Removal takes only the VC and credentials, no server UUID; the later dump shows which
      // entry disappeared.
      app("removeserviceregistration", "-vc", "127.0.0.1", "-vcport", host.port, "-vcthumbprint", host.thumbprint,
            "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD);

      final String removed = dump();
      assertFalse(removed.contains(SERVER_UUID), removed);
   }
}
