package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.config.helper.LsHelper;
import com.vmware.jvsl.lookupsvc.HmsLookupServiceFactory;
import com.vmware.jvsl.lookupsvc.PlatformService;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.sso.BearerStsService;
import com.vmware.jvsl.util.SpringService;
import com.vmware.vim.binding.hms.ServiceInstance;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.version.versions;
import com.vmware.vim.binding.sso.PrincipalId;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * One site for the server tests, started in this process: a host stand-in, the server's keys and
 * service account, the schema made by the configuration tool's config command in a schema of its own
 * of the test database (hms.test.db.url/user/password; the test is skipped without them), and the
 * server's Spring context started the way App starts it.
 */
final class InProcessSite implements AutoCloseable {

   static final String USER = "administrator@test.local";
   static final String PASSWORD = "Stand-in1!";
   static final String STORE_PASSWORD = "changeit";
   private static final String[] SSL_PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
         "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

   final HostStandIn standIn;
   final SpringService server;
   final URI hmsUri;
   final String hmsThumbprint;
   final X509Certificate serverCert;
   /** The server's uuid, as the configuration tool wrote it. */
   final String serverUuid;
   private final String dbUrl;
   private final String schema;
   private final Path dir;

   private InProcessSite(String dbUrl, String schema, Path dir, HostStandIn standIn, SpringService server, URI hmsUri,
         X509Certificate serverCert, String serverUuid) {
      this.dbUrl = dbUrl;
      this.schema = schema;
      this.dir = dir;
      this.standIn = standIn;
      this.server = server;
      this.hmsUri = hmsUri;
      this.serverCert = serverCert;
      this.hmsThumbprint = CertificateThumbprint.fromCertificate(serverCert).toString();
      this.serverUuid = serverUuid;
   }

   static InProcessSite start() throws Exception {
      return start(null);
   }

   /**
    * applianceVm, when given, plays the appliance: the stand-in plays the replication server embedded
    * in it (127.0.0.1:8123, its uuid in /etc/vmware/hbrsrv.uuid.conf until the stand-in stops), which
    * the server (hms-embedded-hbr, vm-mo-id) registers at its start. settings: names and values (name,
    * value, name, value ...) that replace shipped ones.
    */
   static InProcessSite start(String applianceVm, String... settings) throws Exception {
      String dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      String schema = "hms_site_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      try (Connection c = connect(dbUrl); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      Path dir = Files.createTempDirectory("hms-site");

      HostStandIn standIn = applianceVm == null
            ? HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site",
                  "--keystore", dir.resolve("standin.p12").toString())
            : HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site",
                  "--keystore", dir.resolve("standin.p12").toString(), "--embedded-hbr", applianceVm);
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
      writeConfiguration(cfg, dbUrl + (dbUrl.contains("?") ? "&" : "?") + "currentSchema=" + schema, standIn,
            standInUrl, hmsPort, dir, applianceVm, settings);

      // The schema and the local site records, as on an appliance: the configuration tool.
      int rc = com.vmware.hms.configtool.App.go(new String[] { "-cmd", "config", "-configfile", cfg.getPath(),
            "-localvcuuid", standIn.getVcInstanceUuid() });
      assertEquals(0, rc, "hms-configtool config");

      // What App.main does before App.initSpringService builds the context.
      HmsConfigService configService = new HmsConfigService(cfg.getPath());
      configService.setProperty("config-file-location", cfg.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", configService.getProperty("hms-truststore-password"));
      System.setProperty("javax.net.ssl.keyStorePassword", configService.getProperty("hms-keystore-password"));
      SpringService server = com.vmware.hms.App.initSpringService(configService);

      return new InProcessSite(dbUrl, schema, dir, standIn, server, new URI("https://127.0.0.1:" + hmsPort + "/"),
            serverCert, configService.getProperty("hms-server-uuid"));
   }

   @Override
   public void close() throws Exception {
      server.close();
      standIn.stop();
      for (String p : SSL_PROPERTIES) {
         System.clearProperty(p);
      }
      try (Connection c = connect(dbUrl); Statement s = c.createStatement()) {
         s.execute("drop schema if exists " + schema + " cascade");
      }
   }

   /**
    * A second host stand-in with the keys of the site's, whose replication server is the one of the
    * site's second appliance VM.
    */
   HostStandIn startSecondStandIn() throws Exception {
      return HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site-2",
            "--keystore", dir.resolve("standin.p12").toString());
   }

   /** A client of the server's API (not logged in). */
   Client newHmsClient() {
      return Client.Factory.createClient(hmsUri, versions.HMS_VERSION_NEWEST, clientConfiguration(hmsThumbprint));
   }

   /** A client of the server's API logged in as the plug-in logs in: a VC session handed to the server. */
   Client newLoggedInHmsClient() throws Exception {
      Client vc = Client.Factory.createClient(new URI("https://127.0.0.1:" + standIn.getPort() + "/sdk"),
            version8.class, clientConfiguration(standIn.getThumbprint()));
      try {
         com.vmware.vim.binding.vim.UserSession vcSession = vc.createStub(
               com.vmware.vim.binding.vim.SessionManager.class, vc.createStub(
                     com.vmware.vim.binding.vim.ServiceInstance.class,
                     new ManagedObjectReference("ServiceInstance", "ServiceInstance", null)).getContent()
                     .getSessionManager()).login(USER, PASSWORD, null);
         Client hms = newHmsClient();
         sessionManager(hms).loginByVcSessionId(vcSession.key, vcSession.userName, null);
         return hms;
      } finally {
         vc.shutdown();
      }
   }

   static ServiceInstance serviceInstance(Client c) {
      return c.createStub(ServiceInstance.class, new ManagedObjectReference("HmsServiceInstance",
            "service-instance", null));
   }

   static SessionManager sessionManager(Client c) {
      return c.createStub(SessionManager.class, serviceInstance(c).getContent().getSessionManager());
   }

   static HttpClientConfiguration clientConfiguration(String thumbprint) {
      HttpConfiguration http = new HttpConfigurationImpl();
      http.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
            new String[] { thumbprint }));
      HttpClientConfiguration configuration = HttpClientConfiguration.Factory.newInstance();
      configuration.setHttpConfiguration(http);
      return configuration;
   }

   /**
    * The server's registration in its stand-in's lookup service (name vrms-<server uuid>--<VC uuid>,
    * the attributes the appliance set-up gives it), with an administrator's bearer token, as va-util's
    * existingserviceregistration makes it: it is how a site finds the server of a VC, its own included.
    */
   static void registerInLookupService(HostStandIn standIn, String siteName, String serverUuid, int hmsPort,
         X509Certificate cert) throws Exception {
      String lsUrl = "https://127.0.0.1:" + standIn.getPort() + "/lookupservice/sdk";
      com.vmware.vim.sso.client.SamlToken token = token(standIn);
      Map<String, String> attributes = new LinkedHashMap<>();
      attributes.put("sitename", siteName);
      attributes.put("vc_uuid", standIn.getVcInstanceUuid());
      attributes.put("vc_proxy_port", String.valueOf(standIn.getPort()));
      Client ls = Client.Factory.createClient(new URI(lsUrl), com.vmware.vim.binding.lookup.version.version2.class,
            clientConfiguration(standIn.getThumbprint()));
      try {
         new LsHelper(ls).registerHms(new PrincipalId(USER.split("@")[0], USER.split("@")[1]),
               "replication server of " + siteName, attributes, serverUuid, standIn.getVcInstanceUuid(),
               com.vmware.hms.App.VERSION, "https://127.0.0.1:" + hmsPort, cert, null, token);
      } finally {
         ls.shutdown();
      }
   }

   /** An administrator's bearer token of the stand-in's token service (found in its lookup service). */
   static com.vmware.vim.sso.client.SamlToken token(HostStandIn standIn) throws Exception {
      PlatformService sts = HmsLookupServiceFactory.getLookupService("https://127.0.0.1:" + standIn.getPort()
            + "/lookupservice/sdk", standIn.getThumbprint()).getStsEndpoint();
      return new BearerStsService(sts, sts.getCerts()).getToken(USER, PASSWORD);
   }

   /**
    * The replication spec of an inventory VM (its disk 2000) to datastore-22 of the target site, on
    * the given replication server of that site, RPO 60 minutes.
    */
   static com.vmware.vim.binding.hms.Group.VcReplicationSpec replicationSpec(ManagedObjectReference vm, String name,
         ManagedObjectReference hbrServer, int... moreDisks) {
      ManagedObjectReference target = new ManagedObjectReference("Datastore", "datastore-22", null);
      com.vmware.vim.binding.hms.Disk[] disks = new com.vmware.vim.binding.hms.Disk[1 + moreDisks.length];
      for (int i = 0; i < disks.length; i++) {
         int key = i == 0 ? 2000 : moreDisks[i - 1];
         disks[i] = new com.vmware.vim.binding.hms.Disk(key, new com.vmware.vim.binding.hms.DatastorePath(target,
               name + "-replica", name + (i == 0 ? "" : "-" + key) + ".vmdk"), null, null, null, null, null, null, null);
      }
      com.vmware.vim.binding.hms.Group.Settings settings = new com.vmware.vim.binding.hms.Group.Settings();
      settings.setName(name);
      settings.setRpo(60);
      settings.setTargetHbrServer(hbrServer);
      return new com.vmware.vim.binding.hms.Group.VcReplicationSpec(settings,
            new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec[] {
                  new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec(vm,
                        new com.vmware.vim.binding.hms.DatastorePath(target, name + "-replica", null),
                        disks, null, null, null, null, null) });
   }

   /**
    * Registers the VM of an image in the VC (a logged-in client's) from its configuration file, as a
    * recovery does: in folder group-v3, pool resgroup-9 and host host-11 of the stand-in's inventory.
    */
   static ManagedObjectReference registerImageVm(Client vc, com.vmware.vim.binding.hms.GroupImage image, String name)
         throws Exception {
      com.vmware.vim.binding.hms.DatastorePath vmx = image.getVms()[0].getConfigFiles()[0].getFilePath();
      String path = "[" + vc.createStub(com.vmware.vim.binding.vim.Datastore.class, vmx.getDatastore()).getName()
            + "] " + vmx.getPath() + "/" + vmx.getFileName();
      return (ManagedObjectReference) com.vmware.jvsl.util.VimTaskMonitor.waitForTask(vc.createStub(
            com.vmware.vim.binding.vim.Task.class, vc.createStub(com.vmware.vim.binding.vim.Folder.class,
                  new ManagedObjectReference("Folder", "group-v3", null)).registerVm(path, name, false,
                        new ManagedObjectReference("ResourcePool", "resgroup-9", null),
                        new ManagedObjectReference("HostSystem", "host-11", null)))).getResult();
   }

   static void waitFor(String what, Supplier<Boolean> done) throws InterruptedException {
      long end = System.currentTimeMillis() + 120_000;
      while (!done.get()) {
         assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
         Thread.sleep(200);
      }
   }

   /** A step of a test. */
   interface Step {
      void run() throws Exception;
   }

   /**
    * Runs step with the folders of this working directory that a support bundle needs: the server
    * writes its bundles to "support" and takes in "logs". Those that step's run made are removed.
    */
   static void withSupportBundleFolders(Step step) throws Exception {
      List<File> made = new ArrayList<>();
      for (String folder : new String[] { "logs", "support" }) {
         if (new File(folder).mkdir()) {
            made.add(new File(folder));
         }
      }
      try {
         step.run();
      } finally {
         for (File f : made) {
            FileUtils.deleteDirectory(f);
         }
      }
   }

   /** The shipped settings, pointed at the stand-in, the test database and a free port. */
   private static void writeConfiguration(File cfg, String jdbcUrl, HostStandIn standIn, String standInUrl,
         int hmsPort, Path dir, String applianceVm, String... settings) throws Exception {
      String xml;
      try (InputStream in = InProcessSite.class.getClassLoader().getResourceAsStream("hms-configuration.xml")) {
         xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      String locale = new File("001_hms/src/main/locale").getAbsolutePath();
      String[][] values = { { "javax-persistence-jdbc-url", jdbcUrl },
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
            { "rrd-home-folder", dir.resolve("rrd").toString() },
            { "hms-embedded-hbr", String.valueOf(applianceVm != null) },
            { "vm-mo-id", applianceVm == null ? "" : applianceVm } };
      List<String[]> all = new ArrayList<>(Arrays.asList(values));
      for (int i = 0; i + 1 < settings.length; i += 2) {
         all.add(new String[] { settings[i], settings[i + 1] });
      }
      for (String[] v : all) {
         xml = xml.replaceFirst("<" + v[0] + ">[^<]*</" + v[0] + ">",
               java.util.regex.Matcher.quoteReplacement("<" + v[0] + ">" + v[1] + "</" + v[0] + ">"));
      }
      Files.write(cfg.toPath(), xml.getBytes(StandardCharsets.UTF_8));
      Files.createDirectories(dir.resolve("rrd"));
   }

   static X509Certificate writeServerStores(File keystore, File truststore) throws Exception {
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

   static int freePort() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   private static Connection connect(String dbUrl) throws Exception {
      return DriverManager.getConnection(dbUrl, System.getProperty("hms.test.db.user"),
            System.getProperty("hms.test.db.password"));
   }
}
