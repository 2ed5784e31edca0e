package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.vmware.hms.apps.util.subprocess.Subprocess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host stand-in (lookup service, SSO, VC) in a child JVM on this test's class path, started as
 * 004's CommandsTest starts it; its TLS key stays in a key store under the test's folder, so a trust
 * store holding its certificate can be made for the commands that validate it.
 */
public final class StandInHost implements AutoCloseable {

   public static final String USER = "administrator@standin.local";
   public static final String PASSWORD = "Standin-1";

   private final Process process;
   public final String port;
   public final String thumbprint;
   public final String vcUuid;
   /** PKCS12 trust store (password TestCerts.PASSWORD) holding the stand-in's TLS certificate. */
   final Path trustStore;

   StandInHost(Path dir) throws Exception {
      this(dir, "0");
   }

   /** port "0" takes a free port; more: further stand-in options (e.g. --data FILE). */
   public StandInHost(Path dir, String listenPort, String... more) throws Exception {
      final Path keyStore = dir.resolve("standin.p12");
      final List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), "com.vmware.vim.standin.HostStandIn", "--user", USER, "--password",
            PASSWORD, "--port", listenPort, "--keystore", keyStore.toString(), "--keystore-password", TestCerts.PASSWORD));
      cmd.addAll(Arrays.asList(more));
      final ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.redirectErrorStream(true);
      process = pb.start();
      final BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
      String line;
      String tp = null;
      String uuid = null;
      String p = null;
      while ((line = r.readLine()) != null) {
         if (line.trim().startsWith("thumbprint:")) {
            tp = line.substring(line.indexOf(':') + 1).trim();
         } else if (line.contains("instance uuid ")) {
            uuid = line.substring(line.indexOf("instance uuid ") + 14, line.lastIndexOf(')'));
         } else if (line.startsWith("port=")) {
            p = line.substring(5);
            break;
         }
      }
      port = p;
      thumbprint = tp;
      vcUuid = uuid;
      if (port == null) {
         close();
      }
      assertNotNull(port, "stand-in did not start");
      final Thread drain = new Thread(() -> {
         try {
            while (r.readLine() != null) {
               // keep the pipe open
            }
         } catch (Exception e) {
            // ended
         }
      });
      drain.setDaemon(true);
      drain.start();

      final Path cert = dir.resolve("standin.der");
      trustStore = dir.resolve("standin-truststore.p12");
      keytool("-exportcert", "-alias", "tls", "-keystore", keyStore.toString(), "-storetype", "PKCS12",
            "-storepass", TestCerts.PASSWORD, "-file", cert.toString());
      keytool("-importcert", "-alias", "standin", "-file", cert.toString(), "-keystore", trustStore.toString(),
            "-storetype", "PKCS12", "-storepass", TestCerts.PASSWORD, "-noprompt");
   }

   static void keytool(String... args) throws Exception {
      final String[] cmd = new String[args.length + 1];
      cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      System.arraycopy(args, 0, cmd, 1, args.length);
      final Subprocess.ShellResult result = Subprocess.exec(cmd);
      assertEquals(0, result.getExitCode(), result.toString());
   }

   String url(String path) {
      return "https://127.0.0.1:" + port + path;
   }

   /** The stand-in's JVM, which a test can pause. */
   public long pid() {
      return process.pid();
   }

   public String lsUrl() {
      return url("/lookupservice/sdk");
   }

   String vcUrl() {
      return url("/sdk");
   }

   /** A service account file ("user:" and the base64 password) for the stand-in's administrator. */
   static Path serviceAccountFile(Path dir) throws Exception {
      final Path sa = dir.resolve(".sa");
      Files.write(sa, (USER + ":" + java.util.Base64.getEncoder().encodeToString(
            PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
      return sa;
   }

   @Override
   public void close() throws Exception {
      process.destroy();
      process.waitFor(20, TimeUnit.SECONDS);
   }
}
