package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.cfg.spring.HmsConfiguration;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.SpringService;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.GroupInfoKeyedValue;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.version.version2;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Replication jobs through client calls on the running server (started as in ServerStartTest,
 * against an in-process host stand-in and the test database): the stand-in's replication server
 * is registered, an inventory VM is configured for replication to the local site and its group
 * browsed; another one is configured, paused, resumed and stopped; a third one is synced.
 */
class ReplicationJobsTest {

   private static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";
   private static final String STORE_PASSWORD = "changeit";

   private static final String[] SSL_PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
         "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

   private static HostStandIn standIn;
   private static SpringService server;
   private static Client client;
   private static Client vcClient;
   private static URI hmsUri;
   private static String hmsThumbprint;
   private static String schema;
   private static String dbUrl;
   private static Path dir;
   private static String vcSessionKey;
   private static ReplicationManager replicationManager;
   private static ManagedObjectReference hbrServer;
   private static ManagedObjectReference localSite;

   @BeforeAll
   static void startServer() throws Exception {
      dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      schema = "hms_repl_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      try (Connection c = connect(); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      dir = Files.createTempDirectory("hms-replication-jobs");

      standIn = HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site");
      String standInUrl = "https://127.0.0.1:" + standIn.getPort();

      // The server's TLS key under the alias the server reads ("jetty"), and a truststore.
      X509Certificate serverCert = writeServerStores(dir.resolve("hms-keystore.jks").toFile(),
            dir.resolve("hms-truststore.jks").toFile());
      System.setProperty("javax.net.ssl.keyStore", dir.resolve("hms-keystore.jks").toString());
      System.setProperty("javax.net.ssl.trustStore", dir.resolve("hms-truststore.jks").toString());

      // The account the server logs in to the VC with ("user:" and the Base64 of the password).
      Files.write(dir.resolve("service-account.json"), (USER + ":" + java.util.Base64.getEncoder()
            .encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));

      int hmsPort = freePort();
      File cfg = dir.resolve("hms-configuration.xml").toFile();
      writeConfiguration(cfg, standInUrl, hmsPort);

      // The schema and the local site records, as on an appliance: the configuration tool.
      int rc = com.vmware.hms.configtool.App.go(new String[] { "-cmd", "config", "-configfile", cfg.getPath(),
            "-localvcuuid", standIn.getVcInstanceUuid() });
      assertEquals(0, rc, "hms-configtool config");

      // What App.main and App.initSpringService do before the context is built.
      HmsConfigService configService = new HmsConfigService(cfg.getPath());
      configService.setProperty("config-file-location", cfg.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", configService.getProperty("hms-truststore-password"));
      System.setProperty("javax.net.ssl.keyStorePassword", configService.getProperty("hms-keystore-password"));
      DefaultConfiguration.getInstance().setDefaultVlsiClientTimeout(
            configService.getProperty("hms-default-vlsi-client-timeout"));
      DefaultConfiguration.getInstance().setDefaultVlsiClientSocketConnectTimeout(
            configService.getProperty("hms-default-vlsi-client-socket-connect-timeout"));
      DefaultConfiguration.getInstance().setSslEnabledProtocols(
            configService.getProperty("hms-ssl-enabled-protocols").split(","));
      DefaultConfiguration.getInstance().setSslContextProtocol(configService.getProperty("hms-ssl-context-protocol"));
      server = new SpringService(new Class<?>[] { HmsConfiguration.class }, configService.getProperties());

      registerInLookupService(standInUrl, configService.getProperty("hms-server-uuid"), hmsPort, serverCert);
      hmsUri = new URI("https://127.0.0.1:" + hmsPort + "/");
      hmsThumbprint = CertificateThumbprint.fromCertificate(serverCert).toString();
      client = newHmsClient();
      vcClient = Client.Factory.createClient(new URI(standInUrl + "/sdk"), version8.class,
            clientConfiguration(standIn.getThumbprint()));
   }

   @AfterAll
   static void stopServer() throws Exception {
      if (client != null) {
         client.shutdown();
      }
      if (vcClient != null) {
         vcClient.shutdown();
      }
      if (server != null) {
         server.close();
      }
      if (standIn != null) {
         standIn.stop();
      }
      for (String p : SSL_PROPERTIES) {
         System.clearProperty(p);
      }
      if (schema != null) {
         try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute("drop schema if exists " + schema + " cascade");
         }
      }
   }

   @Test
   void configureReplicationOfAVmAndBrowseItsGroup() throws Exception {
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-31", null);
      ManagedObjectReference group = configure(vm, "vm-1");

      // Browse: the VM's group and the group's info.
      assertEquals(group.getValue(), replicationManager.findReplicationGroup(new ManagedObjectReference[] { vm })[0]
            .getValue().getValue());
      GroupInfoKeyedValue[] info = replicationManager.getGroupInfo(new ManagedObjectReference[] { group });
      assertEquals("vm-1", info[0].getValue().getSettings().getName());
      assertEquals("ok", info[0].getValue().getConfigurationState());
      assertEquals(1, client.createStub(Group.class, group).getVms().length);
   }

   @Test
   void pauseResumeAndStopAReplication() throws Exception {
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-33", null);
      ManagedObjectReference group = configure(vm, "vm-3");
      Group g = client.createStub(Group.class, group);

      succeeded(g.pause());
      assertEquals("paused", info(group).getStatus());
      succeeded(g.resume());
      // the stand-in's replication server reports its groups passive: not active once resumed
      assertEquals("notActive", info(group).getStatus());


      // Stop: the group is gone and the VM is no longer replicated.
      succeeded(g.unconfigure(false));
      assertNull(replicationManager.findReplicationGroup(new ManagedObjectReference[] { vm })[0].getValue());
   }

   @Test
   void syncNowCreatesAnInstanceOfTheGroup() throws Exception {
      ManagedObjectReference group = configure(new ManagedObjectReference("VirtualMachine", "vm-32", null), "vm-2");
      assertNotEquals("OK", info(group).getStatus());

      assertNotNull(client.createStub(Group.class, group).onlineSync(), "sync task");
      // The instance the VC made is the latest of the group on the replication server, whose host
      // keeps it opened: the monitored group has an instance and is OK.
      long end = System.currentTimeMillis() + 30000;
      while (!"OK".equals(info(group).getStatus()) && System.currentTimeMillis() < end) {
         Thread.sleep(200);
      }
      assertEquals("OK", info(group).getStatus());
   }

   private static Group.Info info(ManagedObjectReference group) {
      return replicationManager.getGroupInfo(new ManagedObjectReference[] { group })[0].getValue();
   }

   /**
    * Logs in, registers the stand-in's replication server (by its address and thumbprint) and logs in
    * to the target site, the local one (with the same VC session), once for the class.
    */
   private static synchronized void site() throws Exception {
      if (localSite != null) {
         return;
      }
      ServiceInstanceContent content = login();
      SiteManager siteManager = client.createStub(SiteManager.class, content.getSiteManager());
      replicationManager = client.createStub(ReplicationManager.class, content.getReplicationManager());
      hbrServer = (ManagedObjectReference) succeeded(siteManager.registerOutOfInventoryHbrServer(
            "https://127.0.0.1:" + standIn.getPort() + "/hbr", standIn.getThumbprint(), null)).getResult();
      ManagedObjectReference site = siteManager.findHmsServerByUuid(content.getSiteUuid());
      assertNotNull(site, "local site");
      client.createStub(SessionManager.class, content.getSessionManager()).loginHmsServerByVcSessionId(site, USER,
            vcSessionKey, null);
      localSite = site;
   }

   /** Configures the replication of an inventory VM (its disk 2000) to datastore-2 of the local site. */
   private static ManagedObjectReference configure(ManagedObjectReference vm, String name) throws Exception {
      site();
      ManagedObjectReference target = new ManagedObjectReference("Datastore", "datastore-22", null);
      Disk disk = new Disk(2000, new DatastorePath(target, name + "-replica", name + ".vmdk"), null, null, null, null,
            null, null, null);
      Group.Settings settings = new Group.Settings();
      settings.setName(name);
      settings.setRpo(60);
      settings.setTargetHbrServer(hbrServer);
      VirtualMachine.VcReplicationVmSpec vmSpec = new VirtualMachine.VcReplicationVmSpec(vm,
            new DatastorePath(target, name + "-replica", null), new Disk[] { disk }, null, null, null, null, null);
      ManagedObjectReference group = (ManagedObjectReference) succeeded(replicationManager.configureReplication(
            localSite, new Group.VcReplicationSpec(settings, new VirtualMachine.VcReplicationVmSpec[] { vmSpec }),
            null)).getResult();
      assertNotNull(group, "configured group");
      return group;
   }

   private static TaskInfo succeeded(ManagedObjectReference task) throws Exception {
      TaskInfo info = VimTaskMonitor.waitForTask(client.createStub(Task.class, task));
      assertEquals(TaskInfo.State.success, info.getState(), "task " + task.getValue() + ": " + info.getError());
      return info;
   }

   /** Logs in as the plug-in does: a VC session handed to the server. */
   private static ServiceInstanceContent login() throws Exception {
      ServiceInstance si = client.createStub(ServiceInstance.class, new ManagedObjectReference("HmsServiceInstance",
            "service-instance", null));
      ServiceInstanceContent content = si.getContent();
      com.vmware.vim.binding.vim.ServiceInstance vcSi = vcClient.createStub(
            com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null));
      com.vmware.vim.binding.vim.ServiceInstanceContent vcContent = vcSi.getContent();
      com.vmware.vim.binding.vim.UserSession vcSession = vcClient.createStub(
            com.vmware.vim.binding.vim.SessionManager.class, vcContent.getSessionManager()).login(USER, PASSWORD, null);
      // The stand-in's roles define few privileges; the server checks the privileges a VC defines.
      vcClient.createStub(com.vmware.vim.binding.vim.AuthorizationManager.class, vcContent.getAuthorizationManager())
            .addAuthorizationRole("replication", new String[] { "Datastore.FileManagement" });
      client.createStub(SessionManager.class, content.getSessionManager()).loginByVcSessionId(vcSession.key,
            vcSession.userName, null);
      vcSessionKey = vcSession.key;
      return content;
   }

   /**
    * The server's registration in the stand-in's lookup service, as the appliance's configuration
    * writes it: it is how a site finds the server of a VC, its own included.
    */
   private static void registerInLookupService(String standInUrl, String hmsUuid, int hmsPort, X509Certificate cert)
         throws Exception {
      Client ls = Client.Factory.createClient(new URI(standInUrl + "/lookupservice/sdk"), version2.class,
            clientConfiguration(standIn.getThumbprint()));
      try {
         ServiceContent lsContent = ls.createStub(com.vmware.vim.binding.lookup.ServiceInstance.class,
               "ServiceInstance").retrieveServiceContent();
         ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint(new URI("https://127.0.0.1:" + hmsPort
               + "/"), new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim.hms"),
               new String[] { java.util.Base64.getEncoder().encodeToString(cert.getEncoded()) }, null);
         ls.createStub(ServiceRegistration.class, lsContent.getServiceRegistration()).create(hmsUuid,
               new ServiceRegistration.CreateSpec("1.0", "", "", "", "",
                     new ServiceRegistration.Endpoint[] { endpoint },
                     new ServiceRegistration.Attribute[] { new ServiceRegistration.Attribute("sitename", "site1") }, "",
                     "vrms-" + hmsUuid + "--" + standIn.getVcInstanceUuid(), "", "", USER,
                     new ServiceRegistration.ServiceType("com.vmware.cis", "com.vmware.vr.vrms"), ""));
      } finally {
         ls.shutdown();
      }
   }

   private static Client newHmsClient() {
      return Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST, clientConfiguration(hmsThumbprint));
   }

   private static HttpClientConfiguration clientConfiguration(String thumbprint) {
      HttpConfiguration http = new HttpConfigurationImpl();
      http.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
            new String[] { thumbprint }));
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      return configuration;
   }

   /** The shipped settings, pointed at the stand-in, the test database and a free port. */
   private static void writeConfiguration(File cfg, String standInUrl, int hmsPort) throws Exception {
      String xml;
      try (InputStream in = ReplicationJobsTest.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      String url = dbUrl + (dbUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema;
      String locale = new File("001_hms/src/main/locale").getAbsolutePath();
      String[][] values = { { "javax-persistence-jdbc-url", url },
            { "hms-db-user", System.getProperty("hms.test.db.user", "") },
            { "hms-db-password", java.util.Base64.getEncoder().encodeToString(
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
         xml = xml.replaceFirst("<" + v[0] + ">[^<]*</" + v[0] + ">",
               java.util.regex.Matcher.quoteReplacement("<" + v[0] + ">" + v[1] + "</" + v[0] + ">"));
      }
      // No datastore is disabled by tag (the shipped empty element reads as a tag named "").
      xml = xml.replace("<vr-disable-datastore-tags></vr-disable-datastore-tags>", "");
      Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
   }

   private static X509Certificate writeServerStores(File keystore, File truststore) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      X500Principal name = new X500Principal("CN=127.0.0.1, OU=hms test");
      long now = System.currentTimeMillis();
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
            BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name,
            kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
      char[] pw = STORE_PASSWORD.toCharArray();
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(null, pw);
      ks.setKeyEntry("jetty", kp.getPrivate(), pw, new Certificate[] { cert });
      try (OutputStream out = new FileOutputStream(keystore)) {
         ks.store(out, pw);
      }
      KeyStore ts = KeyStore.getInstance("JKS");
      ts.load(null, pw);
      ts.setCertificateEntry("hms", cert);
      try (OutputStream out = new FileOutputStream(truststore)) {
         ts.store(out, pw);
      }
      return cert;
   }

   private static int freePort() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   private static Connection connect() throws Exception {
      return DriverManager.getConnection(dbUrl, System.getProperty("hms.test.db.user"),
            System.getProperty("hms.test.db.password"));
   }
}
