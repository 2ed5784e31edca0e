package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.HmsService;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.cfg.spring.HmsConfiguration;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.table.TransferredBytes;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.SpringService;
import com.vmware.vim.binding.hms.ChangeManager;
import com.vmware.vim.binding.hms.DiagnosticsManager;
import com.vmware.vim.binding.hms.HistoricalData;
import com.vmware.vim.binding.hms.HmsTask;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationCapabilities;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.StatisticsManager;
import com.vmware.vim.binding.hms.TaskManager;
import com.vmware.vim.binding.hms.VmReplicationCapabilityKeyedValue;
import com.vmware.vim.binding.hms.fault.InvalidUpdateTokenFault;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.version.version8;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.standin.HostStandIn;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * API jobs of a server started as App starts it (set-up as in ServerStartTest), called after a
 * login through the remote-call client: log levels, task tracking, replication capabilities of the
 * site and of the stand-in's VMs, historical statistics (rrdtool, files in a temp dir) and the
 * change feed with its property fetch.
 */
class ServerApiCallsTest {

   private static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";
   private static final String STORE_PASSWORD = "changeit";

   private static final String[] SSL_PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
         "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

   private static HostStandIn standIn;
   private static SpringService server;
   private static Client client;
   private static Client vcClient;
   private static ServiceInstanceContent content;
   private static String schema;
   private static String dbUrl;
   private static Path dir;

   @BeforeAll
   static void startServer() throws Exception {
      dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      schema = "hms_api_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      try (Connection c = connect(); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      dir = Files.createTempDirectory("hms-api");

      standIn = HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site");
      String standInUrl = "https://127.0.0.1:" + standIn.getPort();
      X509Certificate serverCert = writeServerStores(dir.resolve("hms-keystore.jks").toFile(),
            dir.resolve("hms-truststore.jks").toFile());
      System.setProperty("javax.net.ssl.keyStore", dir.resolve("hms-keystore.jks").toString());
      System.setProperty("javax.net.ssl.trustStore", dir.resolve("hms-truststore.jks").toString());
      Files.write(dir.resolve("service-account.json"), (USER + ":" + java.util.Base64.getEncoder()
            .encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
      int hmsPort = freePort();
      File cfg = dir.resolve("hms-configuration.xml").toFile();
      writeConfiguration(cfg, standInUrl, hmsPort);
      int rc = com.vmware.hms.configtool.App.go(new String[] { "-cmd", "config", "-configfile", cfg.getPath(),
            "-localvcuuid", standIn.getVcInstanceUuid() });
      assertEquals(0, rc, "hms-configtool config");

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
      HmsService hms = server.getContext().getBean(HmsService.class);
      waitFor("stage 2 of the server's start", () -> hms.isRunning());

      // Login as the plug-in does: a VC session, then the server's session manager.
      vcClient = Client.Factory.createClient(new URI(standInUrl + "/sdk"), version8.class,
            clientConfiguration(standIn.getThumbprint()));
      com.vmware.vim.binding.vim.ServiceInstance vcSi = vcClient.createStub(
            com.vmware.vim.binding.vim.ServiceInstance.class,
            new ManagedObjectReference("ServiceInstance", "ServiceInstance", null));
      com.vmware.vim.binding.vim.UserSession vcSession = vcClient.createStub(
            com.vmware.vim.binding.vim.SessionManager.class, vcSi.getContent().getSessionManager())
            .login(USER, PASSWORD, null);
      client = Client.Factory.createClient(new URI("https://127.0.0.1:" + hmsPort + "/"),
            versions.HMS_VERSION_NEWEST,
            clientConfiguration(CertificateThumbprint.fromCertificate(serverCert).toString()));
      content = client.createStub(ServiceInstance.class,
            new ManagedObjectReference("HmsServiceInstance", "service-instance", null)).getContent();
      client.createStub(SessionManager.class, content.getSessionManager())
            .loginByVcSessionId(vcSession.key, vcSession.userName, null);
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
   void setsAndReadsALogLevel() {
      DiagnosticsManager diag = client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager());
      diag.setLogLevel("hms.diag", "DEBUG");
      assertEquals("DEBUG", diag.getLogLevel("hms.diag"));
      // Not a level name: nothing changes.
      diag.setLogLevel("hms.diag", "LOUD");
      assertEquals("DEBUG", diag.getLogLevel("hms.diag"));
   }

   @Test
   void tracksTheTaskOfADiagnosticsCall() throws Exception {
      Calendar since = Calendar.getInstance();
      since.add(Calendar.MINUTE, -1);
      ManagedObjectReference taskRef = deleteUnknownBundle();
      HmsTask task = client.createStub(HmsTask.class, taskRef);
      waitFor("the task to end", () -> task.getInfo().getState() == TaskInfo.State.error);
      TaskInfo info = task.getInfo();
      assertTrue(info.getError() instanceof NotFound, "error: " + info.getError());

      TaskManager tasks = client.createStub(TaskManager.class, content.getTaskManager());
      assertTrue(Arrays.stream(tasks.getTasksCreatedSince(since, null)).anyMatch(t -> t.getValue().equals(taskRef.getValue())),
            "listed as created since a minute ago");
      assertTrue(Arrays.stream(tasks.getUnfinishedTasks()).noneMatch(t -> t.getValue().equals(taskRef.getValue())),
            "no longer unfinished");
   }

   @Test
   void reportsReplicationCapabilitiesOfTheStandInsVms() throws Exception {
      // With the replication agent stopped on the VM's host the server asks no scale-out support
      // of the host; an unknown VM gets its fault in its own entry.
      com.vmware.vim.binding.vim.host.ServiceSystem services = vcClient.createStub(
            com.vmware.vim.binding.vim.host.ServiceSystem.class,
            new ManagedObjectReference("HostServiceSystem", "serviceSystem-host-11"));
      BlockingFuture<Void> stopped = new BlockingFuture<>();
      services.stop("hbr-agent", stopped);
      stopped.get();
      try {
         ReplicationManager rm = client.createStub(ReplicationManager.class, content.getReplicationManager());
         VmReplicationCapabilityKeyedValue[] caps = rm.queryReplicationCapabilities(new ManagedObjectReference[] {
               new ManagedObjectReference("VirtualMachine", "vm-31"),
               new ManagedObjectReference("VirtualMachine", "vm-999") });
         assertEquals(2, caps.length);
         assertEquals("vm-31", caps[0].getKey().getValue());
         assertNull(caps[0].getFault());
         assertEquals("application", caps[0].getValue().getQuiesceModeSupported());
         assertTrue(caps[0].getValue().isCompressionSupported());
         assertEquals(1L, caps[0].getValue().getMinRpoScaleOut());
         assertEquals("vm-999", caps[1].getKey().getValue());
         assertTrue(caps[1].getFault() instanceof NotFound, "fault: " + caps[1].getFault());
         assertNull(caps[1].getValue());
      } finally {
         BlockingFuture<Void> started = new BlockingFuture<>();
         services.start("hbr-agent", started);
         started.get();
      }
   }

   @Test
   void reportsTheSitesReplicationCapabilities() throws Exception {
      ReplicaManager replicas = client.createStub(ReplicaManager.class, content.getReplicaManager());
      // The licence is unknown (null) until the server's first licence check has asked the VC,
      // which holds no subscription licence.
      waitFor("the licence check", () -> "none".equals(replicas.getReplicationCapabilities().getSubscriptionLicense()));
      ReplicationCapabilities caps = replicas.getReplicationCapabilities();
      assertEquals("application", caps.getSupportedQuiesceMode());
      assertEquals(1L, caps.getMinRpo());
      assertEquals(1440L, caps.getMaxRpo());
   }

   @Test
   void answersTransferredBytesFromTheRrdFiles() throws Exception {
      // Two samples of a VM's byte counter, written with the server's own statistics tables (as
      // its collector writes them) into the rrd folder of its configuration.
      DatabaseConfig config = server.getContext().getBean(DatabaseConfig.class);
      TransferredBytes table = new TransferredBytes(config);
      long step = config.getStep();
      long t0 = System.currentTimeMillis() / 1000 / step * step - 3 * step;
      config.getRrd().create(table.getCreate("vm-32").step(step).start(t0).build());
      table.update("vm-32", 1_000_000L, t0 + 1);
      table.update("vm-32", 1_006_000L, t0 + step + 1);

      StatisticsManager stats = client.createStub(StatisticsManager.class, content.getStatisticsManager());
      HistoricalData[] data = stats.getTransferredBytesPerVm(new ManagedObjectReference("VirtualMachine", "vm-32"),
            calendar(t0 - step), calendar(t0 + 2 * step));
      assertEquals(1, data.length, Arrays.toString(data));
      assertEquals(6000L, data[0].getValue());
      assertEquals((t0) * 1000, data[0].getStartTime());
      assertEquals((t0 + step) * 1000, data[0].getEndTime());
   }

   @Test
   void changeFeedReportsANewTaskAndFetchesItsProperties() throws Exception {
      ChangeManager changes = client.createStub(ChangeManager.class, content.getChangeManager());
      String token = changes.getLatestToken();
      ManagedObjectReference taskRef = deleteUnknownBundle();
      waitFor("the task's creation in the change feed", () -> Arrays.stream(changes.getUpdates(token, null).getChanges())
            .anyMatch(c -> c.getObject().getValue().equals(taskRef.getValue()) && "create".equals(c.getKind())));

      // The server matches a spec's type against the Java class of the object's type (and loads
      // it with Class.forName for "all"), so the spec names the binding class.
      ChangeManager.ObjectsPropertiesSpec spec = new ChangeManager.ObjectsPropertiesSpec();
      ManagedObjectReference gone = new ManagedObjectReference(taskRef.getType(), "no-such-task", taskRef.getServerGuid());
      spec.setObjectSet(new ManagedObjectReference[] { taskRef, gone });
      spec.setPropSet(new PropertyCollector.PropertySpec[] {
            new PropertyCollector.PropertySpec(new TypeName(HmsTask.class.getName()), null, new String[] { "info" }) });
      ChangeManager.Properties props = changes.fetchProperties(new ChangeManager.ObjectsPropertiesSpec[] { spec });
      // An object the server does not have is reported on its own; the others are still read.
      assertEquals(1, props.getMissingObjects().length);
      assertEquals("no-such-task", props.getMissingObjects()[0].getObject().getValue());
      assertTrue(props.getMissingObjects()[0].getFault() instanceof ManagedObjectNotFound,
            "fault: " + props.getMissingObjects()[0].getFault());
      assertEquals(1, props.getObjects().length);
      ChangeManager.ObjectProperty[] read = props.getObjects()[0].getProperties();
      assertEquals(1, read.length, "missing: " + Arrays.toString(props.getObjects()[0].getMissingProperties()));
      assertEquals("info", read[0].getName());
      assertEquals(taskRef.getValue(), ((TaskInfo) read[0].getValue()).getKey());
   }

   @Test
   void changeFeedRefusesATokenOfAnotherServer() {
      ChangeManager changes = client.createStub(ChangeManager.class, content.getChangeManager());
      String token = "not-this-server(0)";
      InvalidUpdateTokenFault fault = assertThrows(InvalidUpdateTokenFault.class, () -> changes.getUpdates(token, 10));
      assertEquals(token, fault.getToken());
   }

   /** A diagnostics call that makes a task of the server: deleting a bundle nobody made. */
   private static ManagedObjectReference deleteUnknownBundle() {
      return client.createStub(DiagnosticsManager.class, content.getDiagnosticsManager())
            .deleteSupportBundle("no-such-bundle");
   }

   private static Calendar calendar(long seconds) {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(seconds * 1000);
      return c;
   }

   private static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
      long end = System.currentTimeMillis() + 60000;
      while (!condition.get()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(200);
      }
   }

   private static HttpClientConfiguration clientConfiguration(String thumbprint) {
      HttpConfiguration http = new HttpConfigurationImpl();
      http.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
            new String[] { thumbprint }));
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      return configuration;
   }

   /** The shipped settings, pointed at the stand-in, the test database, a free port and temp dirs. */
   private static void writeConfiguration(File cfg, String standInUrl, int hmsPort) throws Exception {
      String xml;
      try (InputStream in = ServerApiCallsTest.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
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
      Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      // rrdtool makes files, not folders: the statistics folder exists on an appliance.
      Files.createDirectories(dir.resolve("rrd"));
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
