/*
 * Runs CreateSolutionUser and DeleteSolutionUser through their own main methods in a child JVM
 * against a StandInHost listening on port 80. The test is skipped when port 80 cannot be bound on
 * 127.0.0.1. The helper main supplies the lookup service, administrator credentials, key store and
 * config to both tools. The test creates a solution user for the key store's certificate, deletes
 * it, and then checks that a second delete fails.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
 * CreateSolutionUser and DeleteSolutionUser from their own main against the host stand-in. After
 * deleting, DeleteSolutionUser revokes the user's permissions on every VC the lookup service lists
 * at port 80 (VC_PROXY_PORT), so the stand-in listens on port 80 here (the tests run as root).
 */
public class SolutionUserTest {

   @TempDir
   static Path dir;

   private static StandInHost host;
   private static Path keyStore;

   @BeforeAll
   public static void start() throws Exception {
      boolean free;
      // The probe socket is closed again before the StandInHost starts; any IOException, whether
      // the port is in use or binding is not permitted, counts as taken.
      try (ServerSocket s = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
         free = true;
      } catch (IOException e) {
         free = false;
      }
      assumeTrue(free, "port 80 is taken");
      host = new StandInHost(dir, "80");
      // Both tools get the same key store, so the user that CreateSolutionUser makes is the one
      // DeleteSolutionUser finds by its certificate.
      keyStore = TestCerts.keyStore(dir, "solution");
   }

   @AfterAll
   public static void stop() throws Exception {
      if (host != null) {
         host.close();
      }
   }

   /**
    * Builds the common arguments and runs the given tool class in a child JVM, returning its exit
    * code and output without asserting on them.
    */
   private static AppRunner.Run main(Class<?> tool, String... rest) throws Exception {
      final List<String> args = new ArrayList<>(Arrays.asList("-ls", host.lsUrl(), "-lsthumbprint", host.thumbprint,
            "-user", StandInHost.USER, "-pass", StandInHost.PASSWORD, "-keystore", keyStore.toString(),
            "-keystorealias", TestCerts.ALIAS, "-keystorepass", TestCerts.PASSWORD,
            "-config", AppRunner.writeConfig(dir).toString()));
      args.addAll(Arrays.asList(rest));
      return AppRunner.runMain(tool, dir, Collections.emptyList(), args.toArray(new String[0]));
   }

   @Test
   public void createThenDeleteTheSolutionUserOfTheCertificate() throws Exception {
      // Only the create call is given the VC address, port and thumbprint; the delete calls take
      // just the common arguments.
      final AppRunner.Run created = main(CreateSolutionUser.class, "-username", "hms-test-solution",
            "-description", "test solution user", "-vc", "127.0.0.1", "-vcport", host.port, "-vcthumbprint",
            host.thumbprint);
      assertEquals(0, created.exitCode, created.toString());
      assertTrue(created.stdout.contains("Solution User hms-test-solution has been created successfully."),
            created.toString());

      // Nothing beyond the common arguments is given, so the user to delete is found through the
      // key store's certificate.
      final AppRunner.Run deleted = main(DeleteSolutionUser.class);
      assertEquals(0, deleted.exitCode, deleted.toString());
      assertTrue(deleted.stdout.contains("Solution user deleted successfully."), deleted.toString());

      // no solution user owns the certificate any more
      final AppRunner.Run again = main(DeleteSolutionUser.class);
      // Both the exit code and the output are checked, so a run that failed yet still printed a
      // success line would also be caught.
      assertNotEquals(0, again.exitCode, again.toString());
      assertFalse(again.stdout.contains("deleted successfully"), again.toString());
   }
}
