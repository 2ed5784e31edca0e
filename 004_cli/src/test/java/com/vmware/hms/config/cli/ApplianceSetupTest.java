/*
 * Runs vr-config-tool in child JVMs against the appliance installed under /opt/vmware/hms and a
 * StandInHost. It then checks the appliance's configuration, its hms service and va-util's own
 * checks. start snapshots each KEPT file and starts the host, the tests change those files and the
 * service, and stop stops the service, writes the snapshots back and closes the host. Without
 * bin/va-util.sh, start's assumption skips every test, and stop returns at once because standIn is
 * still null.
 */
package com.vmware.hms.config.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vmware.hms.apps.util.StandInHost;

/**
 * The tool's jobs against the installed appliance stand-in (stubs/appliance/install.sh: its programs,
 * its hms service, its configuration and key store under /opt/vmware/hms) and a host stand-in whose
 * VM vm-34 plays the appliance: setup and unreg in the appliance itself (--islocal) and through the
 * VC's guest operations, which run va-util in the "guest". What the runs change under /opt/vmware is
 * put back afterwards, and the server the setup starts is stopped.
 */
public class ApplianceSetupTest {

   private static final String USER = StandInHost.USER;
   private static final String PASSWORD = StandInHost.PASSWORD;
   private static final Path HMS = Paths.get("/opt/vmware/hms");
   /**
    * Each entry is resolved against HMS and normalized, so "../etc/lighttpd/server.key" becomes
    * /opt/vmware/etc/lighttpd/server.key.
    */
   private static final String[] KEPT = { "conf/hms-configuration.xml", "conf/config.lock", "conf/extension.xml",
         "security/.sa", "../etc/lighttpd/server.key", "../etc/lighttpd/server.csr" };

   /**
    * Holds the content of each KEPT file from before the tests, keyed by absolute path. A null
    * value means the file was absent and is deleted in stop. The LinkedHashMap restores the files
    * in KEPT order.
    */
   private static final Map<Path, byte[]> saved = new LinkedHashMap<>();
   @TempDir
   static Path dir;
   private static StandInHost standIn;

   private static final class Run {
      int exitCode;
      String stdout;
   }

   @BeforeAll
   public static void start() throws Exception {
      // Skips rather than fails the class on a machine where the appliance is not installed.
      assumeTrue(Files.exists(HMS.resolve("bin/va-util.sh")), "the appliance stand-in is not installed");
      for (String f : KEPT) {
         final Path p = HMS.resolve(f).normalize();
         saved.put(p, Files.exists(p) ? Files.readAllBytes(p) : null);
      }
      standIn = new StandInHost(dir, "0", "--appliance-vm", "vm-34");
   }

   @AfterAll
   public static void stop() throws Exception {
      if (standIn == null) {
         return;
      }
      // Stops the server that setup started, before the snapshots are written back over its
      // configuration.
      run("/sbin/service", "hms", "stop");
      for (Map.Entry<Path, byte[]> e : saved.entrySet()) {
         if (e.getValue() != null) {
            Files.write(e.getKey(), e.getValue());
         } else {
            Files.deleteIfExists(e.getKey());
         }
      }
      standIn.close();
   }

   private static String java() {
      return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   }

   /**
    * Runs a program in HMS with stderr merged into stdout, so assertion messages show everything
    * it printed. The 240-second limit turns a hang into a failure.
    */
   private static Run run(String... cmd) throws Exception {
      final File out = File.createTempFile("appliance", ".out");
      out.deleteOnExit();
      final Process p = new ProcessBuilder(cmd).directory(HMS.toFile()).redirectErrorStream(true).redirectOutput(out)
            .start();
      assertTrue(p.waitFor(240, TimeUnit.SECONDS), "did not end: " + Arrays.toString(cmd));
      final Run run = new Run();
      run.exitCode = p.exitValue();
      run.stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      return run;
   }

   /** vr-config-tool command with the stand-in's lookup service, SSO administrator and VC, for vm-34. */
   private static Run tool(String command, String... rest) throws Exception {
      // Arguments in rest follow the common options. For example, tool("unreg", "--islocal") adds
      // only --islocal, while a call without --islocal goes through the VC to vm-34.
      final List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"),
            App.class.getName(), "-c", command, "--lsurl", standIn.lsUrl(), "--lsthumbprint", standIn.thumbprint,
            "--ssoadmin", USER, "--ssopassword", PASSWORD, "--vcuuid", standIn.vcUuid, "--vmid",
            "vm-34"));
      cmd.addAll(Arrays.asList(rest));
      return run(cmd.toArray(new String[0]));
   }

   private static String setting(String name) throws Exception {
      final String xml = new String(Files.readAllBytes(HMS.resolve("conf/hms-configuration.xml")), StandardCharsets.UTF_8);
      // (?s) lets .* cross line breaks, and the whole file is replaced by the captured text.
      // Because the leading .* is greedy, this is the text of the last <name> element. If there is
      // no such element the pattern does not match, and the whole XML comes back unchanged.
      return xml.replaceAll("(?s).*<" + name + ">([^<]*)</" + name + ">.*", "$1");
   }

   private static String freePort() throws Exception {
      // Port 0 lets the OS choose a free port. The socket closes before the number is used, so the
      // server started later can bind it.
      try (ServerSocket s = new ServerSocket(0)) {
         return String.valueOf(s.getLocalPort());
      }
   }

   /**
    * setup in the appliance registers the server and its extension, writes the configuration and
    * starts the server (waithms sees it, applianceconfigurationtest finds it registered); unreg undoes it.
    */
   @Test
   public void setupInTheApplianceStartsTheServerAndUnregStopsIt() throws Exception {
      final String hmsPort = freePort();
      final Run setup = tool("setup", "--islocal", "--address", "127.0.0.1", "-o", "hms-sitename=site-a", "-o",
            "hms-port=" + hmsPort);
      assertEquals(0, setup.exitCode, setup.stdout);
      assertEquals("site-a", setting("hms-sitename"));
      // Status exit 0 means the service runs after setup (LSB status codes).
      assertEquals(0, run("/sbin/service", "hms", "status").exitCode);

      // Setup wrote this password into the configuration, and va-util uses it for both the key and
      // the key store.
      final String ks = setting("hms-keystore-password");
      final Run wait = run("/opt/vmware/hms/bin/va-util.sh", "-cmd", "waithms", "-host", "127.0.0.1", "-port",
            setting("hms-localvc-port"), "-thumbprint", standIn.thumbprint, "-keystore", HMS + "/security/hms-keystore.jks",
            "-keypass", ks, "-keystorepass", ks, "-keystorealias", "jetty", "-extkey", "com.vmware.vcHms");
      assertEquals(0, wait.exitCode, wait.stdout);
      // waithms reaches the server on hms-localvc-port by the extension key, and its output must
      // name the site set by setup.
      assertTrue(wait.stdout.contains("Site name: site-a"), wait.stdout);

      final String uuid = setting("hms-server-uuid");
      final String attributes = "{\"sitename\":\"site-a\",\"vc_proxy_port\":\"" + setting("hms-localvc-port")
            + "\",\"solution_username\":\"com.vmware.vr-sa-" + uuid + "\",\"config_url\":\"http://127.0.0.1/\","
            + "\"supported_vmodl_versions\":\"https://127.0.0.1:" + hmsPort + "/versions/hms-supported-versions.xml\","
            + "\"build_number\":\"" + com.vmware.hms.App.BUILD_NUMBER + "\"}";
      final Run check = run("/opt/vmware/hms/bin/va-util.sh", "-cmd", "applianceconfigurationtest", "-ls",
            standIn.lsUrl(), "-lsthumbprint", standIn.thumbprint, "-username",
            "com.vmware.vr-sa-" + uuid, "-keystore", HMS + "/security/hms-keystore.jks", "-keystorealias", "jetty",
            "-keypass", ks, "-keystorepass", ks, "-hmsserveruuid", uuid, "-hmsaddress", "127.0.0.1", "-hmsvmomiport",
            hmsPort, "-serviceattr", attributes);
      // The check reports a result with msgId null and no params, which this test takes as the
      // registration matching.
      assertTrue(check.stdout.contains("{\"msgId\":null,\"params\":[]}"), check.stdout);

      final Run unreg = tool("unreg", "--islocal");
      assertEquals(0, unreg.exitCode, unreg.stdout);
      // After unreg the status exits 3, which in the LSB status codes means not running.
      assertEquals(3, run("/sbin/service", "hms", "status").exitCode);
   }

   /** getconfig, setup and unreg through the VC's guest operations run va-util in the appliance VM. */
   @Test
   public void remoteSetupAndUnregRunInTheApplianceVm() throws Exception {
      // Without --islocal, --address and --password (the appliance root password) are used to log
      // in to the guest. getconfig must print the key store password setting.
      final Run config = tool("getconfig", "--address", "127.0.0.1", "--password", PASSWORD);
      assertEquals(0, config.exitCode, config.stdout);
      assertTrue(config.stdout.contains("hms-keystore-password="), config.stdout);

      final Run setup = tool("setup", "--address", "127.0.0.1", "--password", PASSWORD, "-o", "hms-sitename=site-b",
            "-o", "hms-port=" + freePort());
      assertEquals(0, setup.exitCode, setup.stdout);
      // The guest operations run va-util on this machine, so the remote setup's site name shows up
      // in the same local configuration file.
      assertEquals("site-b", setting("hms-sitename"));

      final Run unreg = tool("unreg", "--address", "127.0.0.1", "--password", PASSWORD);
      assertEquals(0, unreg.exitCode, unreg.stdout);
   }

   /** Without --alt_names the key and its request are made all the same (no names). */
   @Test
   public void generateprivatekeyandcsrWithoutAltNames() throws Exception {
      // No --alt_names is given. The resulting server.csr is one of the KEPT files, so stop
      // restores or removes it.
      final Run run = tool("generateprivatekeyandcsr", "--address", "127.0.0.1", "--password", PASSWORD,
            "--csr_cname", "vr.local");

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(new String(Files.readAllBytes(Paths.get("/opt/vmware/etc/lighttpd/server.csr")), StandardCharsets.UTF_8)
            .contains("BEGIN CERTIFICATE REQUEST"));
   }
}
