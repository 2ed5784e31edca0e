/*
 * Builds a running replication server for tests, entirely inside the constructor. The steps run in
 * a fixed order: create a private database schema, write the server's key and trust stores and
 * take the certificate thumbprint, pick a port, and write the configuration file. Then the config
 * command of the configtool fills the schema, the extension carrying the URL and thumbprint is
 * registered in the StandInHost's VC, and the server JVM is launched and polled until it answers.
 * The thumbprint links the registration, the client's certificate check and the polling, and the
 * port links the configuration and the URL. close stops the process first and only then drops the
 * schema.
 */
package com.vmware.hms.apps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * The replication server running against a host stand-in, set up as 009's HmsPluginServerTest does
 * (its helpers are private): a schema of its own in the test database (hms.test.db.url/user/password),
 * the schema made by the configtool's config command, the server's extension (key com.vmware.vcHms,
 * URL and thumbprint) registered in the stand-in's VC, and com.vmware.hms.App in a child JVM whose
 * working directory is dir (its "logs" and "support" folders are there).
 */
final class RunningServer implements AutoCloseable {

   /**
    * The key under which the server's address is registered in the VC; HmsCommandsTest passes the
    * same value as -extkey so the commands can find it.
    */
   static final String EXTENSION_KEY = "com.vmware.vcHms";
   /**
    * Used for both JKS stores, written into the configuration as the key and trust store
    * passwords, and given to the configtool as javax.net.ssl.keyStorePassword.
    */
   private static final String STORE_PASSWORD = "changeit";

   /**
    * "hms_util_" plus the first 8 hex digits of a random UUID with its dashes removed, for example
    * "hms_util_3f2a9c1b". Only letters, digits and underscore appear, so the name can be spliced
    * into the SQL text unquoted, and each instance gets its own schema.
    */
   private final String schema = "hms_util_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
   private final Path dir;
   /**
    * Stays null until the launch near the end of the constructor; close checks for null before
    * stopping it.
    */
   private Process server;

   /**
    * Tests call this to skip themselves; an absent or empty URL both count as no database.
    */
   static boolean databaseGiven() {
      final String url = System.getProperty("hms.test.db.url");
      return url != null && !url.isEmpty();
   }

   RunningServer(Path dir, StandInHost host) throws Exception {
      this.dir = dir;
      // The schema must exist before the configtool's config command runs against it.
      try (Connection c = connect(); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      final Path keyStore = dir.resolve("hms-keystore.jks");
      final Path trustStore = dir.resolve("hms-truststore.jks");
      // The thumbprint is needed later for both the extension registration and the polling
      // client's certificate check.
      final String thumbprint = writeServerStores(keyStore, trustStore);
      // The port goes into the configuration file and into the URL registered on the VC, so both
      // name the same endpoint.
      final int port = freePort();
      final Path cfg = writeConfiguration(host, port);
      Files.createDirectories(dir.resolve("logs"));

      // The configtool runs in its own JVM with the server's key store, and it learns the VC
      // through -localvcuuid from the StandInHost.
      final AppRunner.Run config = AppRunner.runMain(com.vmware.hms.configtool.App.class, dir,
            Arrays.asList("-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.keyStorePassword=" + STORE_PASSWORD),
            "-cmd", "config", "-configfile", cfg.toString(), "-localvcuuid", host.vcUuid);
      assertEquals(0, config.exitCode, "hms-configtool config: " + config);

      final String url = "https://127.0.0.1:" + port + "/";
      registerExtension(host, url, thumbprint);
      // Same Java home and class path as the test; stdout and stderr are merged into server.log in
      // dir, which the polling failure message points to.
      server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.trustStore=" + trustStore,
            "-cp", System.getProperty("java.class.path"), "com.vmware.hms.App", cfg.toString())
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile())
            .start();
      // Returns only once the server answers, so callers can use it as soon as the constructor
      // finishes.
      waitForServer(new URI(url), thumbprint);
   }

   /** The folder of the server's support bundles (the "support" folder in its working directory). */
   Path supportFolder() {
      return dir.resolve("support");
   }

   @Override
   public void close() throws Exception {
      if (server != null) {
         // destroy asks the process to end normally; if it has not ended within 30 seconds it is
         // killed.
         server.destroy();
         if (!server.waitFor(30, TimeUnit.SECONDS)) {
            server.destroyForcibly();
         }
      }
      try (Connection c = connect(); Statement s = c.createStatement()) {
         // cascade also removes the tables the configtool created in the schema.
         s.execute("drop schema if exists " + schema + " cascade");
      }
   }

   /**
    * Each round fails at once if the server process has died, then builds a fresh client that
    * accepts only the given thumbprint and calls getContent on the HMS service instance. Success
    * returns; a RuntimeException means the server is not ready yet, so the loop sleeps 500 ms and
    * tries again. The finally block shuts the client down on every round.
    */
   private void waitForServer(URI uri, String thumbprint) throws Exception {
      final long end = System.currentTimeMillis() + 180_000;
      while (true) {
         assertTrue(server.isAlive(), "server ended, see " + dir.resolve("server.log"));
         final Client client = Client.Factory.createClient(uri, versions.HMS_VERSION_NEWEST, configuration(thumbprint));
         try {
            client.createStub(com.vmware.vim.binding.hms.ServiceInstance.class,
                  new ManagedObjectReference("HmsServiceInstance", "service-instance", null)).getContent();
            return;
         } catch (RuntimeException e) {
            // The deadline is checked only after a failed attempt, so the loop gives up on the
            // first failure past 180 seconds.
            assertTrue(System.currentTimeMillis() < end, "server not up: " + e);
            Thread.sleep(500);
         } finally {
            client.shutdown();
         }
      }
   }

   private static HttpClientConfiguration configuration(String thumbprint) {
      final HttpConfiguration http = new HttpConfigurationImpl();
      // Certificate checking relies only on this single known thumbprint, not on a trust store.
      http.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(new String[] { thumbprint }));
      final HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      return configuration;
   }

   /**
    * Logs in to the StandInHost's VC as its administrator and registers an extension under
    * EXTENSION_KEY with a single HTTPS server entry holding the server's URL and thumbprint. The
    * commands later read the server's address from this entry. The client is shut down even when
    * registration throws.
    */
   private static void registerExtension(StandInHost host, String url, String thumbprint) throws Exception {
      final Client vc = Client.Factory.createClient(new URI(host.vcUrl()), version8.class, configuration(host.thumbprint));
      try {
         final ServiceInstanceContent content = vc.createStub(ServiceInstance.class,
               new ManagedObjectReference("ServiceInstance", "ServiceInstance", null)).getContent();
         // The session from this login is what authorises the registerExtension call that follows.
         vc.createStub(SessionManager.class, content.getSessionManager()).login(StandInHost.USER, StandInHost.PASSWORD, null);
         final Extension.ServerInfo info = new Extension.ServerInfo();
         info.setUrl(url);
         info.setType("HTTPS");
         info.setServerThumbprint(thumbprint);
         final Extension extension = new Extension();
         extension.setKey(EXTENSION_KEY);
         extension.setServer(new Extension.ServerInfo[] { info });
         vc.createStub(ExtensionManager.class, content.getExtensionManager()).registerExtension(extension);
      } finally {
         vc.shutdown();
      }
   }

   /** The shipped settings, pointed at the stand-in, the test schema and the given port. */
   private Path writeConfiguration(StandInHost host, int port) throws Exception {
      String xml;
      // The template comes from the test class path, and its contents are edited as plain text.
      try (InputStream in = RunningServer.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      final String dbUrl = System.getProperty("hms.test.db.url");
      // Resolved against the test JVM's working directory, so the relative path assumes the tests
      // run from the folder that contains 001_hms.
      final String locale = Paths.get("001_hms/src/main/locale").toAbsolutePath().toString();
      final String[][] values = { { "javax-persistence-jdbc-url", dbUrl + (dbUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema },
            { "hms-db-user", System.getProperty("hms.test.db.user", "") },
            { "hms-db-password", Base64.getEncoder().encodeToString(
                  System.getProperty("hms.test.db.password", "").getBytes(StandardCharsets.UTF_8)) },
            { "hms-port", String.valueOf(port) }, { "hms-ls-url", host.lsUrl() }, { "hms-ls-thumbprint", host.thumbprint },
            { "hms-localvc-port", host.port }, { "hms-localvc-thumbprint", host.thumbprint },
            { "hms-keystore-password", STORE_PASSWORD }, { "hms-truststore-password", STORE_PASSWORD },
            { "locale-dir", locale }, { "vimlocale-dir", locale + "/vim" }, { "corelocale-dir", locale + "/core" },
            { "hms-sa-file", StandInHost.serviceAccountFile(dir).toString() },
            { "rrd-home-folder", dir.resolve("rrd").toString() } };
      for (String[] v : values) {
         // Only the first element with each tag name is rewritten, and [^<]* matches only elements
         // whose content has no nested tags. A tag missing from the template leaves the text
         // unchanged. quoteReplacement keeps "$" and "\" in paths or passwords from being read as
         // group references.
         xml = xml.replaceFirst("<" + v[0] + ">[^<]*</" + v[0] + ">",
               Matcher.quoteReplacement("<" + v[0] + ">" + v[1] + "</" + v[0] + ">"));
      }
      final Path cfg = dir.resolve("hms-configuration.xml");
      Files.write(cfg, xml.getBytes(StandardCharsets.UTF_8));
      return cfg;
   }

   /** A key pair for the server (alias jetty) and a trust store with its certificate; returns its thumbprint. */
   private String writeServerStores(Path keyStore, Path trustStore) throws Exception {
      final Path certFile = dir.resolve("hms.der");
      // Alias jetty is the entry the server's key store is expected to hold; the certificate is
      // self-signed and valid for 365 days.
      StandInHost.keytool("-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
            "-dname", "CN=127.0.0.1, OU=hms test", "-keystore", keyStore.toString(), "-storetype", "JKS",
            "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
      StandInHost.keytool("-exportcert", "-alias", "jetty", "-keystore", keyStore.toString(), "-storetype", "JKS",
            "-storepass", STORE_PASSWORD, "-file", certFile.toString());
      // The exported DER certificate goes into a separate trust store under alias hms; -noprompt
      // stops keytool from waiting for confirmation.
      StandInHost.keytool("-importcert", "-alias", "hms", "-file", certFile.toString(), "-keystore",
            trustStore.toString(), "-storetype", "JKS", "-storepass", STORE_PASSWORD, "-noprompt");
      final KeyStore ks = KeyStore.getInstance("JKS");
      try (InputStream in = Files.newInputStream(keyStore)) {
         ks.load(in, STORE_PASSWORD.toCharArray());
      }
      // The thumbprint is computed from the key store itself, so it matches exactly what the
      // server will present.
      return CertificateThumbprint.fromCertificate((X509Certificate) ks.getCertificate("jetty")).toString();
   }

   private static int freePort() throws Exception {
      // The socket closes before returning, so the port is only known to have been free at that
      // moment; the server binds it later.
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   private static Connection connect() throws Exception {
      // User and password may be absent, in which case null is passed to the driver.
      return DriverManager.getConnection(System.getProperty("hms.test.db.url"), System.getProperty("hms.test.db.user"),
            System.getProperty("hms.test.db.password"));
   }
}
