package com.vmware.hms.config.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vlsi.client.SimpleContext;
import com.vmware.vlsi.client.http.SingleThumbprintVerifier;
import com.vmware.vlsi.client.sso.LookupSvcConnection;
import com.vmware.vlsi.client.sso.LookupSvcFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs each command as a user runs it, "App -c <command> --lsurl ... --islocal", in a child JVM against
 * the host stand-in (itself a child JVM). With --islocal the appliance side (va-util) runs inside the
 * tool, so the files it reads stand at the paths the code names: the configuration and the extension
 * template under /opt/vmware/hms/conf (the tools run as root, as on an appliance), put back afterwards.
 * The keystore path is taken from javax.net.ssl.keyStore, as the code does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CommandsTest {

   /**
    * Credentials given to HostStandIn at start. They are reused as the SSO administrator's
    * credentials and, in remote calls, as the appliance root password.
    */
   private static final String USER = "administrator@standin.local";
   private static final String PASSWORD = "Standin-1";
   /**
    * Both the store and the key password for the two PKCS12 stores, also written into the
    * configuration's hms-keystore-password.
    */
   private static final String KS_PASSWORD = "vrpass12";
   private static final Path HOME_DIR = Paths.get("/opt/vmware/hms");
   private static final Path CONF_DIR = HOME_DIR.resolve("conf");
   private static final Path SECURITY_DIR = HOME_DIR.resolve("security");

   /**
    * Each name is resolved against CONF_DIR and normalized, so "../security/.sa" becomes
    * /opt/vmware/hms/security/.sa.
    */
   private static final String[] WRITTEN = { "hms-configuration.xml", "config.lock", "extension.xml", "config-log4j.xml", "log4j.xml", "../security/.sa" };
   /**
    * Content of each WRITTEN file from before the tests. A null value means the file was absent,
    * so stopStandIn deletes it.
    */
   private static final java.util.Map<Path, byte[]> saved = new java.util.LinkedHashMap<>();
   private static Process standIn;
   /** What the stand-in printed after its start (the programs it was asked to run in the appliance VM). */
   private static final List<String> standInOutput = java.util.Collections.synchronizedList(new ArrayList<>());
   private static String port;
   private static String thumbprint;
   private static String vcUuid;
   /**
    * Temp PKCS12 stores passed to each child JVM as javax.net.ssl.keyStore and trustStore.
    */
   private static Path keystore;
   private static Path truststore;

   private static final class Run {
      int exitCode;
      String stdout;
      /** The stand-in's lines while the command ran. */
      List<String> guest;
   }

   @BeforeAll
   public static void startStandInAndPrepareAppliance() throws Exception {
      final ProcessBuilder pb = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
            "com.vmware.vim.standin.HostStandIn", "--user", USER, "--password", PASSWORD, "--port", "0");
      pb.redirectErrorStream(true);
      standIn = pb.start();
      // A single reader serves the whole process life: startup lines are read here, the rest on
      // the drain thread. Reusing r keeps anything it has already buffered.
      final BufferedReader r = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
      String line;
      while ((line = r.readLine()) != null) {
         if (line.trim().startsWith("thumbprint:")) {
            // Takes everything after the first colon, trimmed. For example, "thumbprint: AB:CD"
            // gives "AB:CD".
            thumbprint = line.substring(line.indexOf(':') + 1).trim();
         } else if (line.contains("instance uuid ")) {
            // Takes the text between "instance uuid " (14 characters) and the last ')'. For
            // example, "(instance uuid X)" gives X.
            vcUuid = line.substring(line.indexOf("instance uuid ") + 14, line.lastIndexOf(')'));
         } else if (line.startsWith("port=")) {
            port = line.substring(5);
            // Reading stops at port=, so the thumbprint and uuid must be printed before it to be
            // found.
            break;
         }
      }
      assertTrue(port != null, "stand-in did not start");
      final Thread drain = new Thread(() -> {
         try {
            String l;
            while ((l = r.readLine()) != null) {
               standInOutput.add(l);
            }
         } catch (Exception e) {
            // ended
         }
      });
      drain.setDaemon(true);
      drain.start();

      keystore = Files.createTempFile("hms-keystore", ".p12");
      // Only the unique name is kept, so keytool creates the store file itself.
      Files.delete(keystore);
      assertEquals(0, keytool("-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-keysize", "2048", "-dname",
            "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass",
            KS_PASSWORD, "-keypass", KS_PASSWORD));

      // The trust store gets the same certificate under alias appliance, so a child JVM trusts the
      // key store's certificate. The exported .cer file is only a go-between and is deleted.
      truststore = Files.createTempFile("hms-truststore", ".p12");
      Files.delete(truststore);
      final Path cer = Files.createTempFile("appliance", ".cer");
      assertEquals(0, keytool("-exportcert", "-alias", "jetty", "-keystore", keystore.toString(), "-storepass",
            KS_PASSWORD, "-file", cer.toString()));
      assertEquals(0, keytool("-importcert", "-noprompt", "-alias", "appliance", "-file", cer.toString(), "-keystore",
            truststore.toString(), "-storetype", "PKCS12", "-storepass", KS_PASSWORD));
      Files.delete(cer);

      // a freshly deployed appliance: no server uuid and no VC yet, certificates checked by thumbprint
      Files.createDirectories(CONF_DIR);
      // Snapshots every WRITTEN file before anything under CONF_DIR is overwritten.
      for (String f : WRITTEN) {
         final Path p = CONF_DIR.resolve(f).normalize();
         saved.put(p, Files.exists(p) ? Files.readAllBytes(p) : null);
      }
      Files.createDirectories(SECURITY_DIR);
      // Rewrites the bundled configuration: the key store password becomes KS_PASSWORD, and the
      // server uuid and local VC address are emptied. It also points hms-sa-file at
      // SECURITY_DIR/.sa and adds a vcextension-config-file element naming CONF_DIR/extension.xml
      // after hms-sitename.
      try (InputStream in = CommandsTest.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         final String conf = new String(in.readAllBytes(), StandardCharsets.UTF_8)
               .replaceAll("<hms-keystore-password>[^<]*</hms-keystore-password>",
                     "<hms-keystore-password>" + KS_PASSWORD + "</hms-keystore-password>")
               .replaceAll("<hms-server-uuid>[^<]*</hms-server-uuid>", "<hms-server-uuid></hms-server-uuid>")
               .replaceAll("<hms-localvc-address>[^<]*</hms-localvc-address>", "<hms-localvc-address></hms-localvc-address>")
               .replaceAll("<hms-sa-file>[^<]*</hms-sa-file>", "<hms-sa-file>" + SECURITY_DIR.resolve(".sa") + "</hms-sa-file>")
               .replace("</hms-sitename>", "</hms-sitename>\n   <vcextension-config-file>" + CONF_DIR.resolve("extension.xml")
                     + "</vcextension-config-file>");
         Files.write(CONF_DIR.resolve("hms-configuration.xml"), conf.getBytes(StandardCharsets.UTF_8));
      }
      Files.write(CONF_DIR.resolve("config.lock"), "0\n\n".getBytes(StandardCharsets.UTF_8));
      // With no .sa file, setup starts unregistered, and unregRemovesTheRegistration can later
      // check that the file is gone.
      Files.deleteIfExists(SECURITY_DIR.resolve(".sa"));
   }

   @AfterAll
   public static void stopStandIn() throws Exception {
      if (standIn != null) {
         // destroy also closes the output stream, which ends the drain thread's loop. The wait is
         // capped at 20 seconds.
         standIn.destroy();
         standIn.waitFor(20, TimeUnit.SECONDS);
      }
      if (keystore != null) {
         Files.deleteIfExists(keystore);
      }
      if (truststore != null) {
         Files.deleteIfExists(truststore);
      }
      // Writes back each snapshot, or deletes the file where the snapshot is null, after the
      // stores are removed.
      for (java.util.Map.Entry<Path, byte[]> e : saved.entrySet()) {
         if (e.getValue() != null) {
            Files.write(e.getKey(), e.getValue());
         } else {
            Files.deleteIfExists(e.getKey());
         }
      }
   }

   /**
    * Returns keytool's exit code. Its output is discarded, so a full pipe cannot stall it.
    */
   private static int keytool(String... args) throws Exception {
      final List<String> cmd = new ArrayList<>();
      cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
      cmd.addAll(Arrays.asList(args));
      final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
      return p.waitFor();
   }

   private static String java() {
      return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   }

   /**
    * Appends --islocal after rest, so va-util runs inside the tool instead of in the appliance VM.
    */
   private static Run runWith(String command, String password, String stdin, String... rest) throws Exception {
      final List<String> local = new ArrayList<>(Arrays.asList(rest));
      local.add("--islocal");
      return exec(command, password, stdin, local);
   }

   /**
    * Runs command for the appliance VM vm-34 through the VC's guest operations (no --islocal), with
    * the appliance's root password guestPassword.
    */
   private static Run remote(String command, String guestPassword, String stdin, String... rest) throws Exception {
      final List<String> args = new ArrayList<>(Arrays.asList("--address", "127.0.0.1", "--password", guestPassword));
      args.addAll(Arrays.asList(rest));
      final int from = standInOutput.size();
      final Run run = exec(command, PASSWORD, stdin, args);
      Thread.sleep(200);
      // Copies the slice, because subList is a view of a list the drain thread keeps growing.
      run.guest = new ArrayList<>(standInOutput.subList(from, standInOutput.size()));
      return run;
   }

   /** The program lines the stand-in ran in the guest, in order. */
   private static List<String> programs(Run run) {
      final List<String> result = new ArrayList<>();
      for (String l : run.guest) {
         if (l.startsWith("guest vm-34: recorded ")) {
            result.add(l);
         }
      }
      return result;
   }

   private static Run exec(String command, String password, String stdin, List<String> rest) throws Exception {
      // The -D options give the child the stores made at start. password is the SSO password,
      // which lets tests pass a wrong one.
      final List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-Djavax.net.ssl.keyStore=" + keystore,
            "-Djavax.net.ssl.trustStore=" + truststore, "-cp",
            System.getProperty("java.class.path"), App.class.getName(), "-c", command,
            "--lsurl", "https://127.0.0.1:" + port + "/lookupservice/sdk", "--lsthumbprint", thumbprint,
            "--ssoadmin", USER, "--ssopassword", password, "--vcuuid", vcUuid, "--vmid", "vm-34"));
      cmd.addAll(rest);
      final ProcessBuilder pb = new ProcessBuilder(cmd);
      // Runs in HOME_DIR, matching where the appliance's files live.
      pb.directory(HOME_DIR.toFile());
      pb.redirectErrorStream(true);
      final File out = File.createTempFile("vr-config-tool", ".out");
      out.deleteOnExit();
      pb.redirectOutput(out);
      final Process p = pb.start();
      // stdin, when given, is written first, and the stream is always closed. A command that reads
      // standard input therefore sees end of input instead of waiting.
      if (stdin != null) {
         p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
      }
      p.getOutputStream().close();
      // A child that runs longer than 180 seconds fails the test rather than hanging it.
      assertTrue(p.waitFor(180, TimeUnit.SECONDS), "App did not end");
      final Run run = new Run();
      run.exitCode = p.exitValue();
      run.stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      return run;
   }

   private static Run run(String command, String... rest) throws Exception {
      return runWith(command, PASSWORD, null, rest);
   }

   /**
    * With --islocal the appliance side is va-util's App, run inside the tool (ApplianceCommandExecutor
    * loads it by name): the commands that go through it are tested when it is on the class path.
    */
   private static void assumeVaUtil() {
      boolean present;
      try {
         // initialize false only checks that the class is present, without running its static
         // initialization.
         Class.forName("com.vmware.hms.apps.util.App", false, CommandsTest.class.getClassLoader());
         present = true;
      } catch (ClassNotFoundException e) {
         present = false;
      }
      assumeTrue(present, "va-util (com.vmware.hms.apps.util.App) is not built");
   }

   /** Whether the lookup service holds a registration of the replication server. */
   private static boolean serverRegistered() throws Exception {
      try (SimpleContext ctx = new SimpleContext(new String[] { "com.vmware.vim.binding.lookup" });
            LookupSvcConnection ls = new LookupSvcFactory().acquire(ctx.makeSettings(
                  new URI("https://127.0.0.1:" + port + "/lookupservice/sdk"), new SingleThumbprintVerifier(thumbprint),
                  version2.class))) {
         // A registration exists when find returns any result for these four values.
         return ls.find("com.vmware.cis", "com.vmware.vr.vrms", "vmomi", "com.vmware.vim.hms") != null;
      }
   }

   @Test
   @Order(1)
   public void getconfigPrintsTheApplianceSettings() throws Exception {
      assumeVaUtil();
      final Run run = run("getconfig");

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(run.stdout.contains("-----BEGIN CERTIFICATE-----"), run.stdout);
      // site1 and the certificate come from the bundled configuration, since setup has not run
      // yet.
      assertTrue(run.stdout.contains("hms-sitename=site1"), run.stdout);
   }

   @Test
   @Order(2)
   public void wrongSsoPasswordIsReportedAsInvalidCredentials() throws Exception {
      // Only the SSO password is wrong. The tool must end with 1 and print the invalid-credentials
      // message key.
      final Run run = runWith("getconfig", "wrong", null);

      assertEquals(1, run.exitCode, run.stdout);
      assertTrue(run.stdout.contains("com.vmware.vr.config.invalid_credentials"), run.stdout);
   }

   /**
    * setup registers the server (solution user, service account, groups, lookup-service entry), then
    * commits the settings on the appliance (its embedded database: the appliance stand-in installed).
    */
   @Test
   @Order(3)
   public void setupRegistersTheServer() throws Exception {
      assumeVaUtil();
      // Skips when embedded_db.cfg is absent, because setup commits to the appliance's embedded
      // database.
      assumeTrue(Files.exists(CONF_DIR.resolve("embedded_db.cfg")), "the appliance stand-in is not installed");
      final Run run = run("setup", "--address", "127.0.0.1", "--norestart");

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(serverRegistered());
      final String sa = new String(Files.readAllBytes(SECURITY_DIR.resolve(".sa")), StandardCharsets.UTF_8);
      // The service-account file must hold a com.vmware.vr-sa- user in the standin.local domain
      // followed by ':'.
      assertTrue(sa.startsWith("com.vmware.vr-sa-") && sa.contains("@standin.local:"), sa);
   }

   @Test
   @Order(4)
   public void unregRemovesTheRegistration() throws Exception {
      assumeVaUtil();
      // Skips when setup was skipped, since there is nothing to unregister.
      assumeTrue(Files.exists(SECURITY_DIR.resolve(".sa")), "setup did not run");
      // a database configured before keeps its server uuid (reconfig): unregister the one setup made
      final String sa = new String(Files.readAllBytes(SECURITY_DIR.resolve(".sa")), StandardCharsets.UTF_8);
      final String uuid = sa.substring("com.vmware.vr-sa-".length(), sa.indexOf('@'));
      final Path conf = CONF_DIR.resolve("hms-configuration.xml");
      Files.write(conf, new String(Files.readAllBytes(conf), StandardCharsets.UTF_8)
            .replaceAll("<hms-server-uuid>[^<]*</hms-server-uuid>", "<hms-server-uuid>" + uuid + "</hms-server-uuid>")
            .getBytes(StandardCharsets.UTF_8));
      final Run run = run("unreg");

      assertEquals(0, run.exitCode, run.stdout);
      assertFalse(serverRegistered());
      assertFalse(Files.exists(SECURITY_DIR.resolve(".sa")));
   }

   @Test
   public void customizehmslog4jAddsTheSyslogAppender() throws Exception {
      assumeVaUtil();
      // A minimal log4j2 configuration with only a console appender, written to both files the
      // command edits.
      final String log4j = "<Configuration><Appenders><Console name=\"console\"/></Appenders><Loggers>"
            + "<logger name=\"com.vmware\"><AppenderRef ref=\"console\"/></logger>"
            + "<root level=\"info\"><AppenderRef ref=\"console\"/></root></Loggers></Configuration>";
      for (String f : new String[] { "config-log4j.xml", "log4j.xml" }) {
         Files.write(CONF_DIR.resolve(f), log4j.getBytes(StandardCharsets.UTF_8));
      }

      final Run run = run("customizehmslog4j", "--rsyslog_host", "127.0.0.1", "--rsyslog_port", "1514", "--facility",
            "local5");

      assertEquals(0, run.exitCode, run.stdout);
      for (String f : new String[] { "config-log4j.xml", "log4j.xml" }) {
         final String text = new String(Files.readAllBytes(CONF_DIR.resolve(f)), StandardCharsets.UTF_8);
         // Each file must gain a Syslog appender carrying the given port and facility.
         assertTrue(text.contains("<Syslog") && text.contains("port=\"1514\"") && text.contains("facility=\"local5\""),
               text);
      }
   }

   /** The replication server's files (/etc/vmware/hbrsrv.xml, /etc/rsyslog.d) are made here as on its appliance. */
   @Test
   public void enablehbrsyslogSendsTheServerLogToTheHost() throws Exception {
      assumeVaUtil();
      final Path hbrXml = Paths.get("/etc/vmware/hbrsrv.xml");
      final Path rsyslogDir = Paths.get("/etc/rsyslog.d");
      // Records which directories this test creates, so the finally block removes only those.
      final boolean madeEtcVmware = !Files.exists(hbrXml.getParent());
      final boolean madeRsyslogDir = !Files.exists(rsyslogDir);
      Files.createDirectories(hbrXml.getParent());
      Files.createDirectories(rsyslogDir);
      // The original hbrsrv.xml, if any, is put back in the finally block.
      final byte[] oldXml = Files.exists(hbrXml) ? Files.readAllBytes(hbrXml) : null;
      Files.write(hbrXml, "<config><log><outputToSyslog>false</outputToSyslog></log></config>"
            .getBytes(StandardCharsets.UTF_8));
      try {
         final Run run = run("enablehbrsyslog", "--rsyslog_host", "127.0.0.1");

         assertEquals(0, run.exitCode, run.stdout);
         assertTrue(new String(Files.readAllBytes(hbrXml), StandardCharsets.UTF_8)
               .contains("<outputToSyslog>true</outputToSyslog>"));
         // Only --rsyslog_host was given, yet the rsyslog rule must name port 514.
         assertTrue(new String(Files.readAllBytes(rsyslogDir.resolve("hbr.conf")), StandardCharsets.UTF_8)
               .contains("127.0.0.1:514"));
      } finally {
         if (oldXml != null) {
            Files.write(hbrXml, oldXml);
         }
         if (madeEtcVmware) {
            deleteTree(hbrXml.getParent());
         }
         if (madeRsyslogDir) {
            deleteTree(rsyslogDir);
         }
      }
   }

   private static void deleteTree(Path dir) throws Exception {
      try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
         // Reverse order puts deeper paths first, so each directory is already empty when it is
         // deleted.
         for (Path p : paths.sorted(java.util.Comparator.reverseOrder()).toArray(Path[]::new)) {
            Files.deleteIfExists(p);
         }
      }
   }

   /**
    * The appliance commands below run programs of the appliance OS; without --islocal they run them in
    * the appliance VM through the VC's guest operations (the stand-in records each program and its
    * input, and reports it ended with 0).
    */
   @Test
   public void changepasswordRunsPasswdWithTheNewPasswordTwice() throws Exception {
      final Run run = remote("changepassword", PASSWORD, null, "--newpassword", "N3w-pass");

      assertEquals(0, run.exitCode, run.stdout);
      assertEquals(1, programs(run).size(), run.guest.toString());
      assertTrue(programs(run).get(0).contains("/usr/bin/passwd") && programs(run).get(0).contains(" <"), run.guest.toString());
      assertTrue(run.guest.stream().anyMatch(l -> l.endsWith("(17 bytes)")), run.guest.toString());
   }

   @Test
   public void sshauthWritesTheKeyToAuthorizedKeys() throws Exception {
      final Run run = remote("sshauth", PASSWORD, null, "--sshkey", "ssh-rsa AAAA test");

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(programs(run).get(0).contains("/bin/cat > /root/.ssh/authorized_keys"), run.guest.toString());
      // The key "ssh-rsa AAAA test" is 17 characters, so the recorded input is 17 bytes.
      assertTrue(run.guest.stream().anyMatch(l -> l.endsWith("(17 bytes)")), run.guest.toString());
   }

   @Test
   public void disablesshpassauthRunsItsScript() throws Exception {
      final Run run = remote("disablesshpassauth", PASSWORD, null);

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(programs(run).get(0).contains("/opt/vmware/hms/bin/disable-ssh-pass-auth.sh"), run.guest.toString());
   }

   @Test
   public void generatesslcertAsksForASelfSignedCertificateThenRestartsTheUi() throws Exception {
      final Run run = remote("generatesslcert", PASSWORD, null);

      assertEquals(0, run.exitCode, run.stdout);
      // Exactly two programs must run, in order: the ssl request, then the lighttpd restart.
      assertEquals(2, programs(run).size(), run.guest.toString());
      assertTrue(programs(run).get(0).contains("cmd_executor.py -c ssl") && programs(run).get(0).contains("\"self-signed\":true"),
            run.guest.toString());
      assertTrue(programs(run).get(1).contains("-c restartlighttpd"), run.guest.toString());
   }

   @Test
   public void generateprivatekeyandcsrSendsTheSubject() throws Exception {
      // The comma-separated --alt_names becomes the JSON array ["vr.local","vr"] in the command
      // sent to the guest.
      final Run run = remote("generateprivatekeyandcsr", PASSWORD, null, "--csr_cname", "vr.local", "--alt_names",
            "vr.local,vr");

      assertEquals(0, run.exitCode, run.stdout);
      assertTrue(programs(run).get(0).contains("-c generatepkeycsr") && programs(run).get(0).contains("\"CN\":\"vr.local\"")
            && programs(run).get(0).contains("\"alt-names\":[\"vr.local\",\"vr\"]"),
            run.guest.toString());
   }

   @Test
   public void installsslcertHandsTheSignedCertificateOnThenRestartsTheUi() throws Exception {
      final String cert = "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n";
      final Run run = remote("installsslcert", PASSWORD, cert, "-name", "vr.local");

      assertEquals(0, run.exitCode, run.stdout);
      assertEquals(2, programs(run).size(), run.guest.toString());
      assertTrue(programs(run).get(0).contains("\"install_signed_cert\":\"true\"") && programs(run).get(0).contains(" <"),
            run.guest.toString());
      assertTrue(run.guest.stream().anyMatch(l -> l.endsWith("(" + cert.length() + " bytes)")), run.guest.toString());
   }

   @Test
   public void wrongAppliancePasswordIsReportedAsInvalidCredentials() throws Exception {
      final Run run = remote("disablesshpassauth", "wrong", null);

      // The guest login fails with the wrong root password. The tool ends with 1 and no program is
      // recorded.
      assertEquals(1, run.exitCode, run.stdout);
      assertTrue(run.stdout.contains("com.vmware.vr.config.invalid_credentials"), run.stdout);
      assertTrue(programs(run).isEmpty(), run.guest.toString());
   }

   /**
    * With --islocal the local executor runs only va-util commands: an OS command line ends the tool
    * with 1 without touching the machine.
    */
   @Test
   public void osCommandEndsWithOneWhenLocal() throws Exception {
      final Path keys = Paths.get("/root/.ssh/authorized_keys");
      // Snapshots authorized_keys, with null when absent. assertArrayEquals passes when both
      // snapshots are null.
      final byte[] before = Files.exists(keys) ? Files.readAllBytes(keys) : null;

      assertEquals(1, run("sshauth", "--sshkey", "ssh-rsa AAAA test").exitCode);

      assertArrayEquals(before, Files.exists(keys) ? Files.readAllBytes(keys) : null);
   }
}
