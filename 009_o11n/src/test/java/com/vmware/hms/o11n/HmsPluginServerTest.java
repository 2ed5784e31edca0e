/*
 * Runs the plug-in's scripting objects end to end against a separate replication server process
 * and a HostStandIn that serves the VC, its lookup service and a replication server endpoint.
 * startServerAndPlugin builds everything in a fixed order: a fresh database schema, key and trust
 * stores, the configuration file, the VC extension, the server JVM, its lookup-service entry, the
 * replication-server registration and, last, the plug-in factory that all tests share. Tests reach
 * objects through the factory's inventory via site() and remoteSite(). Where a test needs a remote
 * site's credentials, it registers them and unregisters them in a finally block, so the next test
 * starts without them. The static group() caches one configured replication for the group tests,
 * and the @Order values run the tests that expect no replications before any test that makes one.
 */
package com.vmware.hms.o11n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.o11n.model.DiskType;
import com.vmware.hms.o11n.model.ReplicationIssue;
import com.vmware.hms.o11n.model.PluginConfig;
import com.vmware.hms.o11n.model.RemoteDatastore;
import com.vmware.hms.o11n.model.ReplicationSettings;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.StorageProfile;
import com.vmware.hms.o11n.model.Task;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.hms.o11n.model.VcToVcSourceGroup;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.o11n.plugin.sdk.host.ExampleHost;
import com.vmware.o11n.plugin.sdk.host.MemoryEndpointConfigurationService;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.standin.HostStandIn;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Drives the plug-in as the orchestration host does (ExampleHost's set-up: the VC plug-in's
 * configuration, the VC's certificate trusted, the factory for a user token) against a host
 * stand-in and a running replication server registered in its VC, started as ServerStartTest
 * does on PostgreSQL (hms.test.db.url/user/password; skipped without them), in a JVM of its own.
 * The tests of a site without replications run first; the others configure replications.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HmsPluginServerTest {

   /**
    * The user and password HostStandIn is started with; the VC logins, the service-account file,
    * the remote-site registrations and the example host all use this same pair.
    */
   private static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";
   /**
    * Password of both JKS stores and of the private key entry; the configuration file gets it as
    * hms-keystore-password and hms-truststore-password.
    */
   private static final String STORE_PASSWORD = "changeit";

   /**
    * Started in this JVM; its port, thumbprint and VC instance UUID feed the configuration, every
    * client and several assertions.
    */
   private static HostStandIn standIn;
   /**
    * The server JVM; waitForServer checks on each poll that it is still alive, and stopServer ends
    * it.
    */
   private static Process server;
   /**
    * The plug-in entry point every test goes through; its Spring context is closed in stopServer.
    */
   private static HmsPluginFactory factory;
   /**
    * Schema made for this run, so runs sharing one database don't see each other's tables; dropped
    * with cascade at the end.
    */
   private static String schema;
   /**
    * JDBC URL without a schema: connect() uses it as is, while writeConfiguration appends
    * currentSchema for the server.
    */
   private static String dbUrl;
   /**
    * Temporary directory holding the stores, the configuration, the service-account file and the
    * server's logs.
    */
   private static Path dir;
   /**
    * Set once by group() and null until a test first needs the shared group.
    */
   private static VcToVcSourceGroup group;

   /**
    * If any step throws or the assumption aborts, JUnit still runs stopServer, whose null checks
    * skip what was never started.
    */
   @BeforeAll
   static void startServerAndPlugin() throws Exception {
      dbUrl = System.getProperty("hms.test.db.url");
      // An abort in @BeforeAll skips every test of the class; it happens before the schema exists,
      // so nothing is left to drop.
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      // Eight hex digits of a random UUID with its dashes removed, e.g. hms_o11n_1a2b3c4d, a
      // lowercase identifier that needs no quoting in create and drop.
      schema = "hms_o11n_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      // Made through the bare URL, before the server's configuration points its own connection at
      // it.
      try (Connection c = connect(); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      dir = Files.createTempDirectory("hms-o11n");
      // The site name and credentials given here are those the later logins use.
      standIn = HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site");
      String standInUrl = "https://127.0.0.1:" + standIn.getPort();

      // One self-signed certificate serves both stores: the server presents it and its trust store
      // holds it, and its thumbprint is what every client below pins.
      X509Certificate serverCert = writeServerStores(dir.resolve("hms-keystore.jks").toFile(),
            dir.resolve("hms-truststore.jks").toFile());
      // The configuration tool reads the server's stores from these, as on an appliance.
      System.setProperty("javax.net.ssl.keyStore", dir.resolve("hms-keystore.jks").toString());
      System.setProperty("javax.net.ssl.keyStorePassword", STORE_PASSWORD);
      // The user, a colon, then the password in Base64; e.g. for user u and password pw the file
      // would hold u:cHc=. The configuration names this file as hms-sa-file.
      Files.write(dir.resolve("service-account.json"), (USER + ":" + Base64.getEncoder()
            .encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));

      // The port is picked now, so the configuration, the extension URL and the lookup entry can
      // all name it before the server exists.
      int hmsPort = freePort();
      File cfg = dir.resolve("hms-configuration.xml").toFile();
      writeConfiguration(cfg, standInUrl, hmsPort);
      // Runs the configuration tool in this JVM on the written file, with HostStandIn's VC UUID as
      // the local VC. Any return but 0 fails the set-up.
      int rc = com.vmware.hms.configtool.App.go(new String[] { "-cmd", "config", "-configfile", cfg.getPath(),
            "-localvcuuid", standIn.getVcInstanceUuid() });
      assertEquals(0, rc, "hms-configtool config");

      // As on an appliance: the server's extension in the VC names its URL and thumbprint.
      registerExtension(standInUrl + "/sdk", "https://127.0.0.1:" + hmsPort + "/",
            CertificateThumbprint.fromCertificate(serverCert).toString());

      // The server in its own JVM, as App starts it: its Spring context and the plug-in's stay apart.
      server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Djavax.net.ssl.keyStore=" + dir.resolve("hms-keystore.jks"),
            "-Djavax.net.ssl.trustStore=" + dir.resolve("hms-truststore.jks"),
            // Its shipped logging, which App looks for under the working directory.
            "-Dlog4j.configurationFile=" + new File("001_hms/src/main/resources/conf/log4j.xml").getAbsolutePath(),
            "-Dhms.log.dir=" + dir.resolve("logs"),
            "-cp", System.getProperty("java.class.path"), "com.vmware.hms.App", cfg.getPath())
            .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
      // Waits up to 180 s for the server. The extension is registered before the server starts,
      // and the lookup entry only after it answers.
      waitForServer(new URI("https://127.0.0.1:" + hmsPort + "/"),
            CertificateThumbprint.fromCertificate(serverCert).toString());
      // Its registration in the lookup service names it as the site of its VC (made once it
      // listens: a registration found at start makes the server connect to itself before it does).
      registerInLookupService(standInUrl, new HmsConfigService(cfg.getPath()).getProperty("hms-server-uuid"), hmsPort,
            serverCert);
      // Needs the server up, since it logs in there and waits for a task the server runs.
      registerHbrServer(standIn, new URI("https://127.0.0.1:" + hmsPort + "/"),
            CertificateThumbprint.fromCertificate(serverCert).toString());

      // Created last, after every registration that the tests read back through it; the endpoint
      // configuration lives only in memory.
      factory = ExampleHost.createFactory(new MemoryEndpointConfigurationService(), standInUrl + "/sdk", USER,
            PASSWORD);
   }

   /**
    * Undoes the set-up in reverse: plug-in context, server, HostStandIn, then the system
    * properties and the schema.
    */
   @AfterAll
   static void stopServer() throws Exception {
      // As the host unloads the plug-in (see HmsPluginFactoryTest).
      if (factory != null) {
         ((ConfigurableApplicationContext) factory.getApplicationContext()).close();
      }
      if (server != null) {
         server.destroy();
         // destroy asks the process to end; if it is still running after 30 s, it is killed.
         if (!server.waitFor(30, TimeUnit.SECONDS)) {
            server.destroyForcibly();
         }
      }
      if (standIn != null) {
         standIn.stop();
      }
      // Cleared so later test classes in the same JVM don't inherit this key store.
      System.clearProperty("javax.net.ssl.keyStore");
      System.clearProperty("javax.net.ssl.keyStorePassword");
      if (schema != null) {
         try (Connection c = connect(); Statement s = c.createStatement()) {
            // if exists and cascade remove the schema together with whatever tables the server
            // made in it, including when it made none.
            s.execute("drop schema if exists " + schema + " cascade");
         }
      }
   }

   /**
    * The one site comes from the lookup entry made in set-up, whose sitename attribute gives the
    * name site1; the same list must also come back as children of the inventory root.
    */
   @Test
   void sitesAreListedFromTheServerRegisteredInTheVc() {
      List<Object> sites = factory.findAll("Site", "").getElements();
      assertEquals(1, sites.size());
      Site site = (Site) sites.get(0);
      assertEquals("site1", site.getName());
      assertEquals(standIn.getVcInstanceUuid(), site.getVcInstanceUuid());
      assertEquals(sites, factory.findChildrenInRelation(new InventoryRef("Inventory", factory.getInventoryId()),
            "Site"));
   }

   @Test
   void theLocalSiteIsItsOwnRemoteSiteUntilPaired() {
      // Before any pairing, the site's only VcRemoteSite is the local VC itself, at the /sdk URL.
      List<?> remote = factory.findChildrenInRelation(new InventoryRef("Site", site().getId()), "VcRemoteSite");
      assertEquals(1, remote.size());
      VcRemoteSite self = (VcRemoteSite) remote.get(0);
      assertEquals("site1", self.getName());
      assertEquals(URI.create(vcUrl()), self.getUri());
   }

   @Test
   void remoteSiteCredentialsAreRegisteredAndUnregistered() {
      // Credentials are kept in the factory's VC connection repository, keyed by the remote site's
      // managed object reference; unregistering removes the token, so getToken then gives null.
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      assertEquals(USER, factory.getVcConnectionRepository().getToken(remote.getMoRef()).getPrincipal());
      config.unregisterRemoteVcSite(remote);
      assertNull(factory.getVcConnectionRepository().getToken(remote.getMoRef()));
   }

   @Test
   void datastoresOfARemoteSiteAreListed() {
      // Listing needs the registered credentials; unregistering in finally keeps the shared
      // factory free of them for later tests.
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         List<RemoteDatastore> datastores = remote.getDatastores();
         assertFalse(datastores.isEmpty());
         assertNotNull(datastores.get(0).getName());
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void storageProfilesOfARemoteSiteStartWithTheDefault() {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         List<StorageProfile> profiles = remote.getStorageProfiles();
         // The first profile is the default policy, which settings() relies on when it takes
         // get(0).
         assertEquals("dsbrowser.defaultStoragePolicy", profiles.get(0).getId());
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void datastoresAreFilteredByStorageProfile() throws Exception {
      // group() configures vm-4's replication first if no earlier test did, so this test also
      // makes the shared group.
      VcToVcSourceGroup group = group();
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         // "Datastore Default", then the data file's profile, which datastore-3 does not satisfy.
         List<StorageProfile> profiles = remote.getStorageProfiles();
         assertEquals(List.of("datastore-21", "datastore-22"),
               ids(remote.getDatastoresFilteredByProfile(profiles.get(1))));
         // Each datastore checked against its own default profile (datastore-3 has none).
         assertEquals(List.of("datastore-21", "datastore-22", "datastore-23"),
               ids(group.getDatastores(profiles.get(0))));
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   @Order(1)
   void noReplicationMeansNoReplicationsToOrFromASite() {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         assertTrue(remote.getReplicationsTo().isEmpty());
         assertTrue(remote.getReplicationsFrom().isEmpty());
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   @Order(1)
   void noReplicationMeansNoIssues() {
      Site site = site();
      List<ReplicationIssue> outgoing = site.getReplicationIssues(true, null);
      List<ReplicationIssue> incoming = site.getReplicationIssues(false, null);
      // Both directions are checked; a null list counts as no issues, just like an empty one.
      assertTrue(outgoing == null || outgoing.isEmpty(), "outgoing: " + outgoing);
      assertTrue(incoming == null || incoming.isEmpty(), "incoming: " + incoming);
      // The inventory-wide listing of issues must be empty as well.
      assertTrue(factory.findAll("ReplicationIssue", "").getElements().isEmpty());
   }

   @Test
   @Order(1)
   void theExampleHostRunsEachJobFromTheAdaptor() throws Exception {
      // The example host runs in its own JVM against the VC; each fixed string must occur
      // somewhere in its output, in any order.
      String out = runExampleHost(vcUrl());
      for (String expected : new String[] { "settings: maxConnections=", "sites: 1", "site site1 ",
            "outgoing issues: []", "incoming issues: []", "remote site site1 ", "credentials registered for " + USER,
            "datastores: [", "replications to: []", "replications from: []", "credentials unregistered",
            "replication issues: []" }) {
         assertTrue(out.contains(expected), expected + " in:\n" + out);
      }
      // The failure text for datastores is checked separately, since runExampleHost has already
      // required exit code 0.
      assertFalse(out.contains("datastores: failed"), out);
   }

   /**
    * Runs after the ordered tests; vm-32 becomes a group named vm-2 on datastore-23, with the RPO
    * of 60 set in settings().
    */
   @Test
   void aVmIsConfiguredForReplicationToASite() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         // loginRemoteSite comes after the credentials are registered and before the configure
         // call, as in every configuring test here.
         remote.loginRemoteSite();
         Task task = remote.configureReplicationTo("vm-32", settings(remote, "vm-2"));
         assertSucceeded(task);
         // The group is read from the finished task, so the task has to succeed first.
         VcToVcSourceGroup group = remote.getConfigureReplicationTaskResult(task);
         assertEquals("vm-2", group.getName());
         assertEquals(60, group.getRpo());
         assertTrue(ids(remote.getReplicationsTo()).contains(group.getId()));
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   /**
    * Runs after the Order 1 tests, so at the latest this is where group() makes the vm-4
    * replication.
    */
   @Test
   @Order(2)
   void aConfiguredGroupReportsItsStatus() throws Exception {
      VcToVcSourceGroup group = group();
      // What the server tells of a group that the replication server holds passive (no instance yet).
      assertEquals("notActive", group.getStatus());
      assertNull(group.getReplicationError());
      // Zero or a negative value counts as no violation.
      assertTrue(group.getCurrentRpoViolation() <= 0, "no RPO violation: " + group.getCurrentRpoViolation());
   }

   @Test
   @Order(3)
   void aGroupIsPausedAndResumed() throws Exception {
      VcToVcSourceGroup group = group();
      assertSucceeded(group.pause());
      // The status is polled for up to 30 s rather than read once after the task.
      assertEquals("paused", awaitStatus(group, "paused"::equals));
      assertSucceeded(group.resume());
      // After resume, any status other than paused passes; the test does not fix which one
      // follows.
      String resumed = awaitStatus(group, status -> !"paused".equals(status));
      assertFalse("paused".equals(resumed), resumed);
   }

   @Test
   @Order(4)
   void aGroupIsSynced() throws Exception {
      // Order 4 runs after pause and resume (Order 3), so the group is already resumed when it is
      // synced.
      VcToVcSourceGroup group = group();
      // The instance made is the group's latest on the replication server: the task ends when the
      // target site has recorded it, and the group is OK.
      assertSucceeded(group.onlineSync());
      assertEquals("OK", awaitStatus(group, "OK"::equals));
   }

   @Test
   @Order(3)
   void aGroupIsReconfigured() throws Exception {
      VcToVcSourceGroup group = group();
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         // A new name.
         assertSucceeded(group.reConfigureReplicationTo(settings(remote, "vm-4 renamed")));
         // The renamed group is found by id among the replications to the remote site; get()
         // throws if it is no longer there.
         assertEquals("vm-4 renamed", remote.getReplicationsTo().stream()
               .filter(g -> g.getId().equals(group.getId())).findFirst().get().getName());
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void aReplicationIsStopped() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         // A VM of its own (vm-31, group vm-1), so stopping it leaves the shared vm-4 group alone.
         VcToVcSourceGroup group = configure(remote, "vm-31", "vm-1");
         assertSucceeded(group.unconfigure(false));
         // Once the unconfigure task has succeeded, the group's id must be gone from the
         // replications to the site.
         assertFalse(ids(remote.getReplicationsTo()).contains(group.getId()));
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void aTaskIsFoundByItsIdAndTellsItsResult() throws Exception {
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         remote.loginRemoteSite();
         // vm-33 goes to datastore-21 here, not to the datastore-23 that settings(remote, name)
         // uses.
         Task task = remote.configureReplicationTo("vm-33", settings(remote, "vm-3", "datastore-21"));
         Task found = (Task) factory.find(new InventoryRef("Task", task.getId()));
         // The factory returns, for the task's id, the very object configureReplicationTo gave.
         assertSame(task, found);
         assertSucceeded(found);
         assertEquals(Integer.valueOf(100), found.getProgress());
         // A succeeded configure task carries a managed object reference as its result.
         assertTrue(found.getResult() instanceof ManagedObjectReference, String.valueOf(found.getResult()));
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void aReplicationNeedsATargetDatastore() {
      // No credentials are registered and no login is made: the only gap in the settings is the
      // remote datastore, and the call throws instead of returning a task.
      VcRemoteSite remote = remoteSite();
      ReplicationSettings settings = new ReplicationSettings();
      settings.setDiskType(new DiskType("Same as source", "same_as_source", remote.getInventory(),
            remote.getDeployment()));
      settings.setStorageProfile(new StorageProfile("Datastore Default", "dsbrowser.defaultStoragePolicy",
            remote.getInventory(), remote.getDeployment()));
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> remote.configureReplicationTo("vm-32", settings));
      assertEquals("Datastore can't be null", e.getMessage());
   }

   @Test
   @Order(3)
   void aReplicatedVmIsNotConfiguredAgain() throws Exception {
      // Makes sure vm-34 is already replicated, as group vm-4, before the second attempt.
      group();
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      VcRemoteSite remote = remoteSite();
      config.registerRemoteVcSite(remote, USER, PASSWORD);
      try {
         remote.loginRemoteSite();
         Task task = remote.configureReplicationTo("vm-34", settings(remote, "vm-4 again"));
         // The repeated configure returns a task that ends in error rather than throwing.
         assertEquals("error", finalState(task));
         // the declared fault's message, from the server's message catalog
         String message = task.getErrotMessage();
         // Only the start and end are pinned, because aGroupIsReconfigured, at the same order, may
         // already have renamed the group to vm-4 renamed.
         assertTrue(message.startsWith("Already replicated VM: group name ") && message.endsWith(", VM name vm-4"),
               message);
      } finally {
         config.unregisterRemoteVcSite(remote);
      }
   }

   @Test
   void anUnknownSiteIsNotFound() {
      // An id that names no site gives null, not an exception.
      assertNull(factory.find(new InventoryRef("Site", "no-such-site")));
   }

   /**
    * The group of vm-4, configured once for the tests of group operations (with the remote site's
    * credentials registered for the configuration only, as the tests of remote sites do).
    */
   private static synchronized VcToVcSourceGroup group() throws Exception {
      // Static and synchronized, so the configuration happens once per class run, whichever test
      // asks first; if configure throws, the field stays null and the next caller tries again.
      if (group == null) {
         PluginConfig config = PluginConfig.createScriptingSingleton(factory);
         VcRemoteSite remote = remoteSite();
         config.registerRemoteVcSite(remote, USER, PASSWORD);
         try {
            // vm-34's group is named vm-4, a name the status, pause, sync and reconfigure tests
            // then work on.
            group = configure(remote, "vm-34", "vm-4");
         } finally {
            config.unregisterRemoteVcSite(remote);
         }
      }
      return group;
   }

   /** A VM's replication to datastore-3 as a workflow configures it; the group made. */
   private static VcToVcSourceGroup configure(VcRemoteSite remote, String vmId, String name) throws Exception {
      // The VM's disks first (this also tells the local VC's lookup service to the plug-in, which
      // the operations of a group within one site log in with).
      assertEquals(1, site().getVmDisks(vmId).size());
      // Login comes after the caller has registered the remote site's credentials.
      remote.loginRemoteSite();
      Task task = remote.configureReplicationTo(vmId, settings(remote, name));
      assertSucceeded(task);
      // Valid only for a task that succeeded, which the line before ensures.
      return remote.getConfigureReplicationTaskResult(task);
   }

   /**
    * What a script sets for one VM: all its disks to one datastore of the site (datastore-3, where
    * no VM lives that is replicated here), in the source's format.
    */
   private static ReplicationSettings settings(VcRemoteSite remote, String name) {
      // Defaults the target to datastore-23.
      return settings(remote, name, "datastore-23");
   }

   static ReplicationSettings settings(VcRemoteSite remote, String name, String datastore) {
      ReplicationSettings settings = new ReplicationSettings();
      settings.setName(name);
      // RPO 60, which aVmIsConfiguredForReplicationToASite reads back from the group.
      settings.setRpo(60);
      settings.setIncludeAllDisks(true);
      // The datastore is picked by id from the remote site's own listing, and get() throws
      // NoSuchElementException if no datastore has that id. Like the profile lookup, this reads
      // from the remote site, so callers register its credentials first.
      settings.setRemoteDatastore(remote.getDatastores().stream().filter(d -> datastore.equals(d.getId()))
            .findFirst().get());
      // The first profile is the default policy, as
      // storageProfilesOfARemoteSiteStartWithTheDefault checks.
      settings.setStorageProfile(remote.getStorageProfiles().get(0));
      settings.setDiskType(new DiskType("Same as source", "same_as_source", remote.getInventory(),
            remote.getDeployment()));
      return settings;
   }

   /** What the example host prints for the VC at the URL, run as its user runs it (it ends with 0). */
   static String runExampleHost(String vcUrl, String... options) throws Exception {
      // Output goes to a temporary file, so it can be read whole after the process ends without
      // draining a pipe.
      Path log = Files.createTempFile("example-host", ".log");
      ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), ExampleHost.class.getName(), "--vc", vcUrl,
            "--user", USER, "--password", PASSWORD).redirectErrorStream(true).redirectOutput(log.toFile());
      // Extra options follow the fixed arguments; e.g. "--x", "y" would come after --password and
      // its value.
      builder.command().addAll(List.of(options));
      Process example = builder.start();
      // Two minutes at most; the process is then killed in any case, which has no effect if it
      // already ended.
      boolean ended = example.waitFor(120, TimeUnit.SECONDS);
      example.destroyForcibly();
      // The log is read and deleted before the assertions, so the output reaches the failure
      // message and the file is gone either way.
      String out = Files.readString(log);
      Files.delete(log);
      // This is asserted before exitValue, which throws while the process has not finished.
      assertTrue(ended, "still running:\n" + out);
      assertEquals(0, example.exitValue(), out);
      return out;
   }

   /** Polls the group's status until it fits, for 30 s at most; the last status read. */
   private static String awaitStatus(VcToVcSourceGroup group, java.util.function.Predicate<String> fits)
         throws InterruptedException {
      // 30 s deadline with 200 ms sleeps, so about 150 reads at most; a status that never fits is
      // returned as it is, and the caller's assertion reports it.
      long end = System.currentTimeMillis() + 30_000;
      String status = group.getStatus();
      while (!fits.test(status) && System.currentTimeMillis() < end) {
         Thread.sleep(200);
         status = group.getStatus();
      }
      return status;
   }

   /** Polls a task as a workflow does, until it leaves the queued and running states (60 s at most). */
   static String finalState(Task task) throws InterruptedException {
      // 60 s with 200 ms steps; any state other than queued or running ends the loop, e.g. success
      // or error, and a task still running at the deadline returns running.
      long end = System.currentTimeMillis() + 60_000;
      String state = task.getState();
      while (("queued".equals(state) || "running".equals(state)) && System.currentTimeMillis() < end) {
         Thread.sleep(200);
         state = task.getState();
      }
      return state;
   }

   static void assertSucceeded(Task task) throws InterruptedException {
      String state = finalState(task);
      // The message is built by a supplier only on failure: the task's error message for error,
      // otherwise "still" and the state.
      assertEquals("success", state, () -> "task " + task.getId() + ": "
            + ("error".equals(state) ? task.getErrotMessage() : "still " + state));
   }

   static List<String> ids(List<? extends ScriptingObject> objects) {
      // Keeps the input order, so the list comparisons above depend on the order the plug-in
      // returns.
      return objects.stream().map(ScriptingObject::getId).collect(java.util.stream.Collectors.toList());
   }

   private static Site site() {
      // sitesAreListedFromTheServerRegisteredInTheVc asserts that there is exactly one site.
      return (Site) factory.findAll("Site", "").getElements().get(0);
   }

   private static VcRemoteSite remoteSite() {
      // The first VcRemoteSite of the site; before any pairing, this is the local VC itself.
      return (VcRemoteSite) factory.findChildrenInRelation(new InventoryRef("Site", site().getId()), "VcRemoteSite")
            .get(0);
   }

   private static String vcUrl() {
      // The same /sdk URL the factory was created with.
      return "https://127.0.0.1:" + standIn.getPort() + "/sdk";
   }

   /**
    * The stand-in's replication server, registered in the server by an administrator (the plug-in
    * has no job for it), as ReplicationJobsTest does, and the privileges a VC defines for
    * replication (the stand-in's roles define few; the server checks those a VC defines).
    */
   static void registerHbrServer(HostStandIn standIn, URI hmsUri, String thumbprint) throws Exception {
      String vcUrl = "https://127.0.0.1:" + standIn.getPort() + "/sdk";
      // Two clients, each pinned to one thumbprint: the VC's and the server's.
      Client vc = Client.Factory.createClient(new URI(vcUrl), version8.class, configuration(standIn.getThumbprint()));
      Client hms = Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST, configuration(thumbprint));
      try {
         ServiceInstanceContent vcContent = vc.createStub(ServiceInstance.class,
               new ManagedObjectReference("ServiceInstance", "ServiceInstance", null)).getContent();
         // The server session is opened with the VC session's key and user name, so the VC login
         // must come first.
         UserSession vcSession = vc.createStub(SessionManager.class, vcContent.getSessionManager()).login(USER,
               PASSWORD, null);
         com.vmware.vim.binding.hms.ServiceInstanceContent content = hms.createStub(
               com.vmware.vim.binding.hms.ServiceInstance.class,
               new ManagedObjectReference("HmsServiceInstance", "service-instance", null)).getContent();
         hms.createStub(com.vmware.vim.binding.hms.SessionManager.class, content.getSessionManager())
               .loginByVcSessionId(vcSession.key, vcSession.userName, null);
         // Adds a VC role named replication holding Datastore.FileManagement.
         vc.createStub(AuthorizationManager.class, vcContent.getAuthorizationManager())
               .addAuthorizationRole("replication", new String[] { "Datastore.FileManagement" });
         ManagedObjectReference task = hms.createStub(SiteManager.class, content.getSiteManager())
               .registerOutOfInventoryHbrServer(vcUrl.replace("/sdk", "/hbr"), standIn.getThumbprint(), null);
         TaskInfo info = VimTaskMonitor.waitForTask(hms.createStub(com.vmware.vim.binding.vim.Task.class, task));
         // Any final state other than success fails the set-up, with the task's error in the
         // message.
         assertEquals(TaskInfo.State.success, info.getState(), "HBR server registration: " + info.getError());
      } finally {
         // Both clients are shut down even when a step throws.
         hms.shutdown();
         vc.shutdown();
      }
   }

   /** Waits until the server answers its service instance's content. */
   private static void waitForServer(URI hmsUri, String thumbprint) throws Exception {
      // 180 s deadline for the server to answer.
      long end = System.currentTimeMillis() + 180_000;
      while (true) {
         // Checked on every pass, so a server that has exited fails at once and names its log,
         // instead of failing only at the deadline.
         assertTrue(server.isAlive(), "server ended, see " + dir.resolve("server.log"));
         // A fresh client for each attempt, shut down in the finally block whether or not the call
         // answered.
         Client client = Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST, configuration(thumbprint));
         try {
            client.createStub(com.vmware.vim.binding.hms.ServiceInstance.class,
                  new ManagedObjectReference("HmsServiceInstance", "service-instance", null)).getContent();
            return;
         } catch (RuntimeException e) {
            // A RuntimeException means not up yet; it fails the set-up only past the deadline,
            // otherwise the loop retries after 500 ms.
            assertTrue(System.currentTimeMillis() < end, "server not up: " + e);
            Thread.sleep(500);
         } finally {
            client.shutdown();
         }
      }
   }

   /**
    * Accepts a server certificate only when its thumbprint is the given one; this is how the
    * self-signed certificates of HostStandIn and the server are accepted without a trust store.
    */
   private static HttpClientConfiguration configuration(String thumbprint) {
      HttpConfiguration http = new HttpConfigurationImpl();
      http.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
            new String[] { thumbprint }));
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      return configuration;
   }

   /** The server's extension in the VC. */
   private static void registerExtension(String vcUrl, String hmsUrl, String hmsThumbprint) throws Exception {
      // Logs in to the VC and registers an extension with a single HTTPS server entry naming the
      // server's URL and thumbprint.
      Client vc = Client.Factory.createClient(new URI(vcUrl), version8.class, configuration(standIn.getThumbprint()));
      try {
         ServiceInstanceContent content = vc.createStub(ServiceInstance.class,
               new ManagedObjectReference("ServiceInstance", "ServiceInstance", null)).getContent();
         vc.createStub(SessionManager.class, content.getSessionManager()).login(USER, PASSWORD, null);
         Extension.ServerInfo info = new Extension.ServerInfo();
         info.setUrl(hmsUrl);
         info.setType("HTTPS");
         info.setServerThumbprint(hmsThumbprint);
         Extension extension = new Extension();
         extension.setKey("com.vmware.vcHms");
         extension.setServer(new Extension.ServerInfo[] { info });
         vc.createStub(ExtensionManager.class, content.getExtensionManager()).registerExtension(extension);
      } finally {
         vc.shutdown();
      }
   }

   /**
    * The server's registration in the stand-in's lookup service, as the appliance's configuration
    * writes it: it is how a site finds the server of a VC, its own included.
    */
   private static void registerInLookupService(String standInUrl, String hmsUuid, int hmsPort, X509Certificate cert)
         throws Exception {
      // The lookup service is served by HostStandIn under /lookupservice/sdk, pinned to the same
      // thumbprint as the VC.
      Client ls = Client.Factory.createClient(new URI(standInUrl + "/lookupservice/sdk"), version2.class,
            configuration(standIn.getThumbprint()));
      try {
         ServiceContent lsContent = ls.createStub(com.vmware.vim.binding.lookup.ServiceInstance.class,
               "ServiceInstance").retrieveServiceContent();
         // The endpoint carries the server's URL and its certificate as the Base64 of its DER
         // encoding.
         ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint(new URI("https://127.0.0.1:" + hmsPort
               + "/"), new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim.hms"),
               new String[] { Base64.getEncoder().encodeToString(cert.getEncoded()) }, null);
         // Registered under the server's UUID from the configuration file. The sitename attribute
         // site1 is the name the tests expect for the site, and the node id joins vrms-, the
         // server UUID, -- and the VC instance UUID.
         ls.createStub(ServiceRegistration.class, lsContent.getServiceRegistration()).create(hmsUuid,
               new ServiceRegistration.CreateSpec("1.0", "", "", "", "", new ServiceRegistration.Endpoint[] { endpoint },
                     new ServiceRegistration.Attribute[] { new ServiceRegistration.Attribute("sitename", "site1") }, "",
                     "vrms-" + hmsUuid + "--" + standIn.getVcInstanceUuid(), "", "", USER,
                     new ServiceRegistration.ServiceType("com.vmware.cis", "com.vmware.vr.vrms"), ""));
      } finally {
         ls.shutdown();
      }
   }

   /** The shipped settings, pointed at the stand-in, the test database and a free port. */
   private static void writeConfiguration(File cfg, String standInUrl, int hmsPort) throws Exception {
      String xml;
      // Starts from the hms-configuration.xml on the class path; a missing resource gives a null
      // stream and so a NullPointerException on the next line.
      try (InputStream in = HmsPluginServerTest.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      String url = dbUrl + (dbUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema;
      // Resolved against the working directory, as the log4j path in startServerAndPlugin is.
      String locale = new File("001_hms/src/main/locale").getAbsolutePath();
      String[][] values = { { "javax-persistence-jdbc-url", url },
            { "hms-db-user", System.getProperty("hms.test.db.user", "") },
            { "hms-db-password", Base64.getEncoder().encodeToString(
                  System.getProperty("hms.test.db.password", "").getBytes(StandardCharsets.UTF_8)) },
            { "hms-port", String.valueOf(hmsPort) },
            { "hms-ls-url", standInUrl + "/lookupservice/sdk" },
            { "hms-ls-thumbprint", standIn.getThumbprint() },
            { "hms-localvc-port", String.valueOf(standIn.getPort()) },
            { "hms-localvc-thumbprint", standIn.getThumbprint() },
            { "hms-keystore-password", STORE_PASSWORD },
            { "hms-truststore-password", STORE_PASSWORD },
            { "locale-dir", locale },
            { "vimlocale-dir", locale + "/vim" },
            { "corelocale-dir", locale + "/core" },
            { "hms-sa-file", dir.resolve("service-account.json").toString() },
            { "rrd-home-folder", dir.resolve("rrd").toString() } };
      for (String[] v : values) {
         // Replaces only the first element with that tag, and only if its content holds no <; a
         // tag absent from the file leaves the text unchanged. quoteReplacement keeps $ and \ in
         // values such as paths from being read as group references.
         xml = xml.replaceFirst("<" + v[0] + ">[^<]*</" + v[0] + ">",
               java.util.regex.Matcher.quoteReplacement("<" + v[0] + ">" + v[1] + "</" + v[0] + ">"));
      }
      // The result overwrites any earlier file at that path.
      Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
   }

   private static X509Certificate writeServerStores(File keystore, File truststore) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      X500Principal name = new X500Principal("CN=127.0.0.1, OU=hms test");
      long now = System.currentTimeMillis();
      // Self-signed, with the same name as subject and issuer. The serial is the current time in
      // milliseconds, and the certificate is valid from one day before now to 365 days after. 365
      // * 86400000L is a long product, 31,536,000,000 ms, which int arithmetic would overflow.
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name,
            kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
      char[] pw = STORE_PASSWORD.toCharArray();
      KeyStore ks = KeyStore.getInstance("JKS");
      // Loading from null makes an empty store protected by the password.
      ks.load(null, pw);
      // Private key under the alias jetty, with a chain of just this certificate.
      ks.setKeyEntry("jetty", kp.getPrivate(), pw, new Certificate[] { cert });
      try (OutputStream out = new FileOutputStream(keystore)) {
         ks.store(out, pw);
      }
      KeyStore ts = KeyStore.getInstance("JKS");
      ts.load(null, pw);
      // The trust store holds the same certificate under hms.
      ts.setCertificateEntry("hms", cert);
      try (OutputStream out = new FileOutputStream(truststore)) {
         ts.store(out, pw);
      }
      return cert;
   }

   private static int freePort() throws Exception {
      // Binding port 0 lets the OS pick an unused port; the socket is closed on return so the
      // server can bind that port later.
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   private static Connection connect() throws Exception {
      // Uses the bare URL, outside the test schema; only the create and drop statements go through
      // it.
      return DriverManager.getConnection(dbUrl, System.getProperty("hms.test.db.user"),
            System.getProperty("hms.test.db.password"));
   }
}
