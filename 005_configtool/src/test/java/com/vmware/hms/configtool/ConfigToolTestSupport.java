package com.vmware.hms.configtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

import com.vmware.jvsl.persistence.impl.HibernateDbType;
import com.vmware.jvsl.util.SslUtil;
import com.vmware.jvsl.util.StringUtil;

/**
 * Shared pieces of the tool's tests: App runs in a child JVM on the test classpath (as a user runs
 * it, with its own exit code and no state left between runs), a configuration file and a key
 * store in a temporary folder, and a private PostgreSQL schema on the database named by the
 * hms.test.db.* system properties.
 */
final class ConfigToolTestSupport {

   static final String KEYSTORE_PASSWORD = "changeit-hms";
   static final String VC_THUMBPRINT =
         "AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99";

   private ConfigToolTestSupport() {
   }

   static final class Run {
      int exitCode;
      String stdout;
   }

   /** Runs the tool's main class in workDir; sysProps become -D options of the child JVM. */
   static Run runApp(Path workDir, Map<String, String> sysProps, String... args) throws Exception {
      final List<String> cmd = new ArrayList<>();
      cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      for (Map.Entry<String, String> p : sysProps.entrySet()) {
         cmd.add("-D" + p.getKey() + "=" + p.getValue());
      }
      cmd.add(App.class.getName());
      cmd.addAll(Arrays.asList(args));

      final ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile());
      final File out = workDir.resolve("app-" + UUID.randomUUID() + ".out").toFile();
      pb.redirectErrorStream(true);
      pb.redirectOutput(out);
      final Process p = pb.start();
      assertTrue(p.waitFor(300, TimeUnit.SECONDS), "App did not end");

      final Run run = new Run();
      run.exitCode = p.exitValue();
      run.stdout = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      return run;
   }

   static Run runApp(Path workDir, String... args) throws Exception {
      return runApp(workDir, new LinkedHashMap<>(), args);
   }

   static void assertExit(int expected, Run run) {
      assertEquals(expected, run.exitCode, run.stdout);
   }

   /** A PKCS12 key store holding a fresh self-signed key pair under the alias "jetty". */
   static Path createKeystore(Path dir) throws Exception {
      final Path ks = dir.resolve("hms-keystore.p12");
      final Process p = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
            "-keystore", ks.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
            .redirectErrorStream(true).start();
      p.getInputStream().readAllBytes();
      assertTrue(p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0, "keytool failed");
      return ks;
   }

   static String keystoreThumbprint(Path ks) throws Exception {
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(ks.toFile())) {
         keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
      }
      return SslUtil.calcThumbprint(keyStore.getCertificate("jetty"), "SHA-256");
   }

   /**
    * The configuration file the tool reads and rewrites, with the settings its commands use; the
    * database password is stored base64-encoded, as the tools write it.
    */
   static Path writeConfig(Path dir, String jdbcUrl, String user, String password) throws Exception {
      final Map<String, String> settings = new LinkedHashMap<>();
      settings.put("javax-persistence-unit", "hibernate");
      settings.put("javax-persistence-database", HibernateDbType.PGSQL.toString());
      settings.put("javax-persistence-jdbc-url", jdbcUrl);
      settings.put("hms-db-user", user);
      settings.put("hms-db-password", StringUtil.base64Encode(password));
      settings.put("hms-server-uuid", "");
      settings.put("hms-trust-mode", "0");
      settings.put("hms-sitename", "site-a");
      settings.put("hms-address", "127.0.0.1");
      settings.put("hms-port", "8123");
      settings.put("hms-localvc-address", "127.0.0.1");
      settings.put("hms-localvc-port", "8443");
      settings.put("hms-localvc-thumbprint", VC_THUMBPRINT);
      settings.put("hms-keystore-password", KEYSTORE_PASSWORD);
      settings.put("hms-solution-username", "com.vmware.vr");
      settings.put("hms-jobmonitor-enabled", "true");
      final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
      for (Map.Entry<String, String> e : settings.entrySet()) {
         sb.append("   <").append(e.getKey()).append('>').append(e.getValue().replace("&", "&amp;"))
               .append("</").append(e.getKey()).append(">\n");
      }
      sb.append("</config>\n");
      final Path file = dir.resolve("hms-configuration.xml");
      Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
      return file;
   }

   /** The folder the PostgreSQL scripts of the tool are shipped in (on the test classpath). */
   static String sqlFolder() throws Exception {
      final URL url = ConfigToolTestSupport.class.getResource("/sql/pgsql/upgrade_860x_to_8700.sql");
      return new File(url.toURI()).getParent();
   }

   // --- database ------------------------------------------------------------------------------

   static String dbUrl() {
      return System.getProperty("hms.test.db.url");
   }

   static String dbUser() {
      return System.getProperty("hms.test.db.user");
   }

   static String dbPassword() {
      return System.getProperty("hms.test.db.password");
   }

   static void assumeDatabase() {
      Assumptions.assumeTrue(dbUrl() != null && !dbUrl().isEmpty() && dbUser() != null && dbPassword() != null,
            "hms.test.db.url / hms.test.db.user / hms.test.db.password not set");
   }

   /** Creates a new empty schema and returns the JDBC URL whose connections work in it. */
   static String createSchema(String schema) throws Exception {
      try (Connection c = DriverManager.getConnection(dbUrl(), dbUser(), dbPassword());
            Statement s = c.createStatement()) {
         s.execute("CREATE SCHEMA " + schema);
      }
      return dbUrl() + (dbUrl().contains("?") ? "&" : "?") + "currentSchema=" + schema;
   }

   static void dropSchema(String schema) throws Exception {
      try (Connection c = DriverManager.getConnection(dbUrl(), dbUser(), dbPassword());
            Statement s = c.createStatement()) {
         s.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
      }
   }

   static String newSchemaName() {
      return "hms_configtool_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
   }
}
