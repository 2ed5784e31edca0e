package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.apps.util.StandInHost;
import com.vmware.hms.config.helper.LsHelper;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.remote.fault.AlreadyPairedFault;
import com.vmware.vim.binding.hms.remote.fault.ModifySelfPairFault;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.standin.HostStandIn;
import com.vmware.vim.vmomi.client.Client;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two sites side by side, as the README's "Running a site" runs a second one: each a host stand-in
 * (site 1's in this process, site 2's in a JVM of its own) and a server in a JVM of its own
 * (com.vmware.hms.App), its schema made by the configuration tool's config command in a schema of the
 * test database (hms.test.db.url/user/password; skipped without them), its extension in its VC and its
 * registration in its lookup service, made as the appliance set-up makes it (the configuration
 * library's LsHelper; va-util's existingserviceregistration for site 2). Through site 1's API:
 * login, pair with site 2 (its lookup service, thumbprint and VC uuid) while site 2 pairs back (a
 * site logs in to its peer with its certificate, which the peer trusts once it has paired with it),
 * list the paired sites, update the pairing and break it on both sides. Site 2's host stand-in, paused
 * for 90 s: its server loses its VC and replication-server connections and makes them again, then
 * configures and syncs replications as before.
 */
public class SitePairingTest {

   static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";
   private static final String STORE_PASSWORD = InProcessSite.STORE_PASSWORD;

   private static Site site1;
   private static Site site2;

   @BeforeAll
   static void startSites() throws Exception {
      String dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      site1 = new Site("site1");
      site2 = new Site("site2");
      site2.standInInOwnJvm = true;
      site1.start();
      site2.start();
   }

   @AfterAll
   static void stopSites() throws Exception {
      for (Site s : new Site[] { site1, site2 }) {
         if (s != null) {
            s.close();
         }
      }
   }

   @Test
   void pairListUpdateAndUnpair() throws Exception {
      Client client = site1.login();
      Client peerClient = site2.login();
      try {
         SiteManager siteManager = client.createStub(SiteManager.class, site1.content(client).getSiteManager());
         SiteManager peerSiteManager = peerClient.createStub(SiteManager.class,
               site2.content(peerClient).getSiteManager());
         ForeignSiteParams peer = site2.peerParams();

         // Each site is paired with the other: a site takes the login of a peer it has paired with.
         ManagedObjectReference pairTask = siteManager.addPeer(peer);
         ManagedObjectReference peerPairTask = peerSiteManager.addPeer(site1.peerParams());
         TaskInfo paired = waitForTask(client, pairTask);
         assertEquals(TaskInfo.State.success, paired.getState(), "pair: " + paired.getError());
         TaskInfo peerPaired = waitForTask(peerClient, peerPairTask);
         assertEquals(TaskInfo.State.success, peerPaired.getState(), "pair back: " + peerPaired.getError());
         ManagedObjectReference remote = (ManagedObjectReference) paired.getResult();
         assertNotNull(remote);

         assertTrue(Arrays.asList(siteManager.getSites()).contains(remote), Arrays.toString(siteManager.getSites()));
         HmsServer remoteSite = client.createStub(HmsServer.class, remote);
         HmsServer.Info info = remoteSite.getInfo();
         assertEquals("site2", info.getName());
         assertEquals(site2.serverUuid, info.getUuid());
         assertEquals(site2.vcUuid,
               ((ForeignSiteParams) info.getConnectionParams()).getVcUuid());
         assertTrue(info.isConnected());
         assertTrue(siteManager.isPeerConnected(site2.serverUuid));

         TaskInfo updated = waitForTask(client, remoteSite.updateSite(peer));
         assertEquals(TaskInfo.State.success, updated.getState(), "update: " + updated.getError());
         assertEquals("site2", remoteSite.getInfo().getName());

         TaskInfo unpaired = waitForTask(client, siteManager.breakPairing(remote, false));
         assertEquals(TaskInfo.State.success, unpaired.getState(), "unpair: " + unpaired.getError());
         assertFalse(Arrays.asList(siteManager.getSites()).contains(remote), Arrays.toString(siteManager.getSites()));
         // a two-sided break: site 2 has dropped site 1 too
         ManagedObjectReference back = (ManagedObjectReference) peerPaired.getResult();
         assertFalse(Arrays.asList(peerSiteManager.getSites()).contains(back),
               Arrays.toString(peerSiteManager.getSites()));
      } finally {
         client.shutdown();
         peerClient.shutdown();
      }
   }

   @Test
   void aSiteIsNotPairedWithItself() throws Exception {
      Client client = site1.login();
      try {
         SiteManager siteManager = client.createStub(SiteManager.class, site1.content(client).getSiteManager());
         // the local site is listed as its own remote site, so pairing with it finds it paired already
         TaskInfo paired = waitForTask(client, siteManager.addPeer(site1.peerParams()));
         assertEquals(TaskInfo.State.error, paired.getState());
         assertTrue(paired.getError() instanceof AlreadyPairedFault, "error: " + paired.getError());
         assertEquals(site1.serverUuid, ((AlreadyPairedFault) paired.getError()).getUuid());
      } finally {
         client.shutdown();
      }
   }

   @Test
   void theLocalSiteCannotBeUnpaired() throws Exception {
      Client client = site1.login();
      try {
         SiteManager siteManager = client.createStub(SiteManager.class, site1.content(client).getSiteManager());
         ManagedObjectReference self = siteManager.findRemoteSiteByUuid(site1.serverUuid);
         assertNotNull(self);
         TaskInfo unpaired = waitForTask(client, siteManager.breakPairing(self, false));
         assertEquals(TaskInfo.State.error, unpaired.getState());
         assertTrue(unpaired.getError() instanceof ModifySelfPairFault, "error: " + unpaired.getError());
         assertTrue(Arrays.asList(siteManager.getSites()).contains(self), Arrays.toString(siteManager.getSites()));
      } finally {
         client.shutdown();
      }
   }

   /**
    * As on a loaded machine: site 2's host stand-in stops answering for 90 s (kill -STOP, then -CONT), long
    * enough for its server to lose its VC and replication-server connections, which it makes again; then a
    * further VM is configured for replication to the site itself, and a group configured before syncs now.
    */
   @Test
   void replicatesAfterTheHostStandInWasPaused() throws Exception {
      site2.definePrivileges("Datastore.FileManagement");
      Client client = loginToItself();
      try {
         ServiceInstanceContent content = site2.content(client);
         ManagedObjectReference hbrServer = (ManagedObjectReference) waitForTask(client,
               client.createStub(SiteManager.class, content.getSiteManager()).registerHbrServer(
                     new ManagedObjectReference("VirtualMachine", "vm-41", null),
                     "https://localhost:" + site2.standInPort + "/hbr", null)).getResult();
         ManagedObjectReference group = configure(client, "vm-31", hbrServer);

         long pid = site2.standInJvm.pid();
         assertEquals(0, new ProcessBuilder("sh", "-c", "kill -STOP " + pid).start().waitFor());
         try {
            Thread.sleep(90_000);
         } finally {
            assertEquals(0, new ProcessBuilder("sh", "-c", "kill -CONT " + pid).start().waitFor());
         }

         // a new login finds the VC connection made again; the replication server's is too
         client.shutdown();
         client = loginToItself();
         HbrServer hbr = client.createStub(HbrServer.class, hbrServer);
         InProcessSite.waitFor("the replication server connected", () -> hbr.getInfo().isConnected());
         configure(client, "vm-32", hbrServer);
         TaskInfo synced = waitForTask(client, client.createStub(Group.class, group).onlineSync());
         assertEquals(TaskInfo.State.success, synced.getState(), "sync now: " + synced.getError());
      } finally {
         client.shutdown();
      }
   }

   /** Logs in to site 2, and from there to site 2 itself as the target of its replications. */
   private static Client loginToItself() throws Exception {
      Client client = site2.login();
      ServiceInstanceContent content = site2.content(client);
      client.createStub(SessionManager.class, content.getSessionManager()).loginHmsServerByVcSessionId(
            client.createStub(SiteManager.class, content.getSiteManager()).findHmsServerByUuid(content.getSiteUuid()),
            USER, site2.vcSession().key, null);
      return client;
   }

   /** Configures the replication of an inventory VM of site 2 to site 2 itself; returns its group. */
   private static ManagedObjectReference configure(Client client, String vm, ManagedObjectReference hbrServer)
         throws Exception {
      ServiceInstanceContent content = site2.content(client);
      TaskInfo configured = waitForTask(client, client.createStub(ReplicationManager.class,
            content.getReplicationManager()).configureReplication(client.createStub(SiteManager.class,
                  content.getSiteManager()).findHmsServerByUuid(content.getSiteUuid()), InProcessSite.replicationSpec(
                        new ManagedObjectReference("VirtualMachine", vm, null), vm, hbrServer), null));
      assertEquals(TaskInfo.State.success, configured.getState(), "configure " + vm + ": " + configured.getError());
      return (ManagedObjectReference) configured.getResult();
   }

   /** Polls the server's task until it leaves the queued and running states. */
   public static TaskInfo waitForTask(Client client, ManagedObjectReference taskRef) throws Exception {
      assertNotNull(taskRef, "no task");
      HmsTask task = client.createStub(HmsTask.class, taskRef);
      long end = System.currentTimeMillis() + 180_000;
      while (true) {
         TaskInfo info = task.getInfo();
         if (info.getState() == TaskInfo.State.success || info.getState() == TaskInfo.State.error) {
            return info;
         }
         assertTrue(System.currentTimeMillis() < end, "task " + taskRef.getValue() + " still " + info.getState());
         Thread.sleep(500);
      }
   }

   /** One site: its host stand-in, schema, settings, keys and server process (HmsPluginTwoSitesTest's too). */
   public static final class Site implements AutoCloseable {
      final String name;
      public String serverUuid;
      final String schema = "hms_pair_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      public HostStandIn standIn;
      /** Set before start: the host stand-in runs in a JVM of its own (standInJvm), which a test can pause. */
      boolean standInInOwnJvm;
      StandInHost standInJvm;
      /** The host stand-in's port, thumbprint and VC uuid. */
      String standInPort;
      String standInThumbprint;
      String vcUuid;
      Path dir;
      Process server;
      public URI hmsUri;
      public String hmsThumbprint;
      X509Certificate hmsCert;

      /** Options of the host stand-in beyond its credentials, site and VC uuid (e.g. --data). */
      private final String[] standInOptions;

      public Site(String name, String... standInOptions) {
         this.name = name;
         this.standInOptions = standInOptions;
      }

      public void start() throws Exception {
         try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("create schema " + schema);
         }
         dir = Files.createTempDirectory("hms-pair-" + name);
         // the folder of the server's statistics, as on an appliance
         Files.createDirectories(dir.resolve("rrd"));
         vcUuid = UUID.randomUUID().toString();
         java.util.List<String> options = new java.util.ArrayList<>(Arrays.asList("--user", USER, "--password",
               PASSWORD, "--site", name + "-sso", "--vc-uuid", vcUuid));
         options.addAll(Arrays.asList(standInOptions));
         if (standInInOwnJvm) {
            standInJvm = new StandInHost(dir, "0", options.toArray(new String[0]));
            standInPort = standInJvm.port;
            standInThumbprint = standInJvm.thumbprint;
         } else {
            standIn = HostStandIn.startInProcess(options.toArray(new String[0]));
            standInPort = String.valueOf(standIn.getPort());
            standInThumbprint = standIn.getThumbprint();
         }
         Path keyStore = dir.resolve("hms-keystore.jks");
         Path trustStore = dir.resolve("hms-truststore.jks");
         hmsCert = InProcessSite.writeServerStores(keyStore.toFile(), trustStore.toFile());
         hmsThumbprint = CertificateThumbprint.fromCertificate(hmsCert).toString();
         Files.write(dir.resolve("service-account.json"), (USER + ":" + Base64.getEncoder()
               .encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
         int port = InProcessSite.freePort();
         hmsUri = new URI("https://127.0.0.1:" + port + "/");
         File cfg = dir.resolve("hms-configuration.xml").toFile();
         writeConfiguration(cfg, port);

         // The configuration tool in a JVM of its own, reading the server's key from the keystore.
         Process config = java(Arrays.asList("-Djavax.net.ssl.keyStore=" + keyStore,
               "-Djavax.net.ssl.keyStorePassword=" + STORE_PASSWORD), "com.vmware.hms.configtool.App", "-cmd",
               "config", "-configfile", cfg.getPath(), "-localvcuuid", vcUuid)
               .redirectOutput(dir.resolve("configtool.log").toFile()).start();
         assertTrue(config.waitFor(180, TimeUnit.SECONDS), "hms-configtool config still running");
         assertEquals(0, config.exitValue(), "hms-configtool config, see " + dir.resolve("configtool.log"));
         // the server uuid the configuration tool gave the site
         java.util.regex.Matcher m = java.util.regex.Pattern.compile("<hms-server-uuid>([^<]+)</hms-server-uuid>")
               .matcher(new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8));
         assertTrue(m.find(), "hms-server-uuid in " + cfg);
         serverUuid = m.group(1);

         registerExtension();
         if (standIn != null) {
            InProcessSite.registerInLookupService(standIn, name, serverUuid, hmsUri.getPort(), hmsCert);
         } else {
            // as the appliance makes it: va-util's existingserviceregistration
            Process registration = java(Arrays.asList(), "com.vmware.hms.apps.util.App", "-cmd",
                  "existingserviceregistration", "-config", cfg.getPath(), "-ls", standInUrl() + "/lookupservice/sdk",
                  "-lsthumbprint", standInThumbprint, "-vc", "127.0.0.1", "-vcport", standInPort, "-vcthumbprint",
                  standInThumbprint, "-keystore", keyStore.toString(), "-keystorealias", "jetty", "-keystorepass",
                  STORE_PASSWORD, "-user", USER, "-pass", PASSWORD, "-hmsserveruuid", serverUuid, "-hmsaddress",
                  "127.0.0.1", "-hmsvmomiport", String.valueOf(port), "-serviceattr", "{\"sitename\":\"" + name + "\"}")
                  .redirectOutput(dir.resolve("registration.log").toFile()).start();
            assertTrue(registration.waitFor(180, TimeUnit.SECONDS), "registration still running");
            assertEquals(0, registration.exitValue(), "registration, see " + dir.resolve("registration.log"));
         }

         startServer();
      }

      /** Starts the site's server, again after stopServer as a restart of its service does. */
      void startServer() throws Exception {
         server = java(Arrays.asList("-Djavax.net.ssl.keyStore=" + dir.resolve("hms-keystore.jks"),
               "-Djavax.net.ssl.trustStore=" + dir.resolve("hms-truststore.jks"),
               "-Dlog4j.configurationFile=classpath:conf/log4j.xml"), "com.vmware.hms.App",
               dir.resolve("hms-configuration.xml").toString())
               .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.log").toFile())).start();
         waitForServer();
      }

      void stopServer() throws Exception {
         server.destroy();
         if (!server.waitFor(30, TimeUnit.SECONDS)) {
            server.destroyForcibly();
         }
      }

      /** Runs an update of the site's database (its schema) with the given parameters. */
      void updateDatabase(String sql, Object... parameters) throws Exception {
         try (Connection c = connect(); java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            c.setSchema(schema);
            for (int i = 0; i < parameters.length; i++) {
               s.setObject(i + 1, parameters[i]);
            }
            assertEquals(1, s.executeUpdate(), sql);
         }
      }

      /** What a peer is paired by: this site's lookup service, its thumbprint and the VC's uuid. */
      ForeignSiteParams peerParams() {
         ForeignSiteParams p = new ForeignSiteParams();
         p.setUri(standInUrl() + "/lookupservice/sdk");
         p.setThumbprint(standInThumbprint);
         p.setVcUuid(vcUuid);
         return p;
      }

      /** A client logged in to this site's VC; the caller shuts it down. */
      Client vc() throws Exception {
         Client vc = Client.Factory.createClient(new URI(standInUrl() + "/sdk"), version8.class,
               InProcessSite.clientConfiguration(standInThumbprint));
         vcLogin(vc);
         return vc;
      }

      private static com.vmware.vim.binding.vim.UserSession vcLogin(Client vc) {
         return vc.createStub(com.vmware.vim.binding.vim.SessionManager.class, vcContent(vc).getSessionManager())
               .login(USER, PASSWORD, null);
      }

      /** A new session of this site's VC (it outlives the client that logged in). */
      com.vmware.vim.binding.vim.UserSession vcSession() throws Exception {
         Client vc = Client.Factory.createClient(new URI(standInUrl() + "/sdk"), version8.class,
               InProcessSite.clientConfiguration(standInThumbprint));
         try {
            return vcLogin(vc);
         } finally {
            vc.shutdown();
         }
      }

      /**
       * Defines privileges in this site's VC (a role holding them): the server checks the privileges
       * a VC defines, and the stand-in's roles define few.
       */
      void definePrivileges(String... privileges) throws Exception {
         Client vc = vc();
         try {
            vc.createStub(com.vmware.vim.binding.vim.AuthorizationManager.class, vcContent(vc).getAuthorizationManager())
                  .addAuthorizationRole("test privileges", privileges);
         } finally {
            vc.shutdown();
         }
      }

      /** A client logged in to this site's server with a session of its VC, as the plug-in logs in. */
      public Client login() throws Exception {
         com.vmware.vim.binding.vim.UserSession vcSession = vcSession();
         Client client = Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST,
               InProcessSite.clientConfiguration(hmsThumbprint));
         client.createStub(SessionManager.class, content(client).getSessionManager())
               .loginByVcSessionId(vcSession.key, vcSession.userName, null);
         return client;
      }

      public ServiceInstanceContent content(Client client) {
         return client.createStub(com.vmware.vim.binding.hms.ServiceInstance.class,
               new ManagedObjectReference("HmsServiceInstance", "service-instance", null)).getContent();
      }

      @Override
      public void close() throws Exception {
         if (server != null) {
            stopServer();
         }
         if (standIn != null) {
            standIn.stop();
         }
         if (standInJvm != null) {
            standInJvm.close();
         }
         try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("drop schema if exists " + schema + " cascade");
         }
      }

      private String standInUrl() {
         return "https://127.0.0.1:" + standInPort;
      }

      private void waitForServer() throws Exception {
         long end = System.currentTimeMillis() + 180_000;
         while (true) {
            assertTrue(server.isAlive(), "server ended, see " + dir.resolve("server.log"));
            Client client = Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST,
                  InProcessSite.clientConfiguration(hmsThumbprint));
            try {
               content(client);
               return;
            } catch (RuntimeException e) {
               assertTrue(System.currentTimeMillis() < end, "server not up: " + e);
               Thread.sleep(500);
            } finally {
               client.shutdown();
            }
         }
      }

      /** As on an appliance: the server's extension in the VC names its URL and thumbprint. */
      private void registerExtension() throws Exception {
         Client vc = vc();
         try {
            com.vmware.vim.binding.vim.ServiceInstanceContent vcContent = vcContent(vc);
            Extension.ServerInfo info = new Extension.ServerInfo();
            info.setUrl(hmsUri.toString());
            info.setType("HTTPS");
            info.setServerThumbprint(hmsThumbprint);
            Extension extension = new Extension();
            extension.setKey("com.vmware.vcHms");
            extension.setServer(new Extension.ServerInfo[] { info });
            vc.createStub(ExtensionManager.class, vcContent.getExtensionManager()).registerExtension(extension);
         } finally {
            vc.shutdown();
         }
      }

      /** The shipped settings, pointed at the stand-in, the site's schema, name, uuid and port. */
      private void writeConfiguration(File cfg, int port) throws Exception {
         String xml;
         try (InputStream in = SitePairingTest.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         }
         String dbUrl = System.getProperty("hms.test.db.url");
         String url = dbUrl + (dbUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema;
         String locale = new File("001_hms/src/main/locale").getAbsolutePath();
         String[][] values = { { "javax-persistence-jdbc-url", url },
               { "hms-db-user", System.getProperty("hms.test.db.user", "") },
               { "hms-db-password", Base64.getEncoder().encodeToString(
                     System.getProperty("hms.test.db.password", "").getBytes(StandardCharsets.UTF_8)) },
               { "hms-port", String.valueOf(port) },
               { "hms-sitename", name },
               { "hms-ls-url", standInUrl() + "/lookupservice/sdk" },
               { "hms-ls-thumbprint", standInThumbprint },
               { "hms-localvc-port", standInPort },
               { "hms-localvc-thumbprint", standInThumbprint },
               { "hms-keystore-password", STORE_PASSWORD },
               { "hms-truststore-password", STORE_PASSWORD },
               { "locale-dir", locale },
               { "vimlocale-dir", locale + "/vim" },
               { "corelocale-dir", locale + "/core" },
               { "hms-sa-file", dir.resolve("service-account.json").toString() },
               { "rrd-home-folder", dir.resolve("rrd").toString() } };
         for (String[] v : values) {
            xml = xml.replaceFirst("<" + v[0] + ">[^<]*</" + v[0] + ">",
                  java.util.regex.Matcher.quoteReplacement("<" + v[0] + ">" + v[1] + "</" + v[0] + ">"));
         }
         Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      }

      /** A JVM on the test class path, working in the site's folder. */
      private ProcessBuilder java(java.util.List<String> options, String mainClass, String... args) {
         java.util.List<String> command = new java.util.ArrayList<>();
         command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
         command.addAll(options);
         command.add("-cp");
         command.add(System.getProperty("java.class.path"));
         command.add(mainClass);
         command.addAll(Arrays.asList(args));
         return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
      }
   }

   private static com.vmware.vim.binding.vim.ServiceInstanceContent vcContent(Client vc) {
      return vc.createStub(com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null)).getContent();
   }

   private static Connection connect() throws Exception {
      return DriverManager.getConnection(System.getProperty("hms.test.db.url"), System.getProperty("hms.test.db.user"),
            System.getProperty("hms.test.db.password"));
   }
}
