package com.vmware.hms.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vmware.hms.HmsService;
import com.vmware.hms.cfg.HmsConfigService;
import com.vmware.hms.cfg.spring.HmsConfiguration;
import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.gateway.is.impl.InventoryServiceFactory;
import com.vmware.hms.sdrs.DatastoreTaggingService;
import com.vmware.jvsl.util.DefaultConfiguration;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SpringService;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.core.util.VmomiUtil;
import com.vmware.vim.standin.HostStandIn;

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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
 * The datastore tagging job of a server started as App starts it (set-up as in ServerStartTest):
 * stage 2 makes the replication categories and tags in the host stand-in's tagging service, and
 * the tagging service bean attaches the disks tag to the target datastores of a group and detaches
 * it again. What the stand-in holds is read through a client of the server's own inventory service
 * factory.
 */
class DatastoreTaggingJobTest {

   private static final String USER = "administrator@test.local";
   private static final String PASSWORD = "Stand-in1!";
   private static final String STORE_PASSWORD = "changeit";
   private static final String HAS_VR_DISKS_TAG = "com.vmware.vr.HasVrDisks";

   private static final String[] SSL_PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
         "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

   private static HostStandIn standIn;
   private static SpringService server;
   private static Client tagging;
   private static String schema;
   private static String dbUrl;
   private static Path dir;

   @BeforeAll
   static void startServer() throws Exception {
      dbUrl = System.getProperty("hms.test.db.url");
      assumeTrue(dbUrl != null && !dbUrl.isEmpty(), "no test database given (hms.test.db.url)");
      schema = "hms_tag_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
      try (Connection c = connect(); Statement s = c.createStatement()) {
         s.execute("create schema " + schema);
      }
      dir = Files.createTempDirectory("hms-tagging");

      standIn = HostStandIn.startInProcess("--user", USER, "--password", PASSWORD, "--site", "test-site");
      writeServerStores(dir.resolve("hms-keystore.jks").toFile(), dir.resolve("hms-truststore.jks").toFile());
      System.setProperty("javax.net.ssl.keyStore", dir.resolve("hms-keystore.jks").toString());
      System.setProperty("javax.net.ssl.trustStore", dir.resolve("hms-truststore.jks").toString());
      Files.write(dir.resolve("service-account.json"), (USER + ":" + java.util.Base64.getEncoder()
            .encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
      File cfg = dir.resolve("hms-configuration.xml").toFile();
      writeConfiguration(cfg, "https://127.0.0.1:" + standIn.getPort(), freePort());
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
      tagging = server.getContext().getBean(InventoryServiceFactory.class).createClient();
      assertNotNull(tagging, "inventory service client (lookup service registration)");
   }

   @AfterAll
   static void stopServer() throws Exception {
      if (tagging != null) {
         tagging.close();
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
   void tagsTheTargetDatastoresOfAGroupAndUntagsThem() throws Exception {
      TagManager tm = tagging.getTagManager();
      // stage 2 made two categories with one tag each: the disks tag and the disallowed-host tag
      Set<String> tags = new HashSet<>();
      for (ManagedObjectReference c : tm.enumerateCategories()) {
         ManagedObjectReference[] inCategory = tm.queryTagsByCategory(c);
         assertEquals(1, inCategory.length);
         tags.add(tagging.getVmomiClient().createStub(Tag.class, inCategory[0]).getInfo().getName());
      }
      assertEquals(Set.of(HAS_VR_DISKS_TAG, "com.vmware.vr.disallowedHost"), tags);
      ManagedObjectReference tag = hasVrDisksTag(tm);

      DatastoreTaggingService service = server.getContext().getBean(DatastoreTaggingService.class);
      SecondaryGroupEntity group = group("datastore-21", "datastore-22");
      service.tagGroupDatastores(group);
      Set<URI> expected = Set.of(datastore("datastore-21"), datastore("datastore-22"));
      waitFor("tag on " + expected, () -> attached(tm, tag).equals(expected));
      assertEquals(Arrays.asList(tag), Arrays.asList(tm.queryAttachedTags(datastore("datastore-21"))));

      service.untagGroupDatastores(group);
      waitFor("no tag left", () -> attached(tm, tag).isEmpty());
   }

   @Test
   void aDatastoreTheVcDoesNotKnowStaysUntaggedWhileTheOthersAreTagged() throws Exception {
      TagManager tm = tagging.getTagManager();
      ManagedObjectReference tag = hasVrDisksTag(tm);

      server.getContext().getBean(DatastoreTaggingService.class).tagGroupDatastores(
            group("datastore-23", "datastore-99"));
      waitFor("tag on datastore-23", () -> attached(tm, tag).contains(datastore("datastore-23")));
      assertFalse(attached(tm, tag).contains(datastore("datastore-99")));
   }

   private static ManagedObjectReference hasVrDisksTag(TagManager tm) {
      for (ManagedObjectReference t : tm.enumerateTags()) {
         if (HAS_VR_DISKS_TAG.equals(tagging.getVmomiClient().createStub(Tag.class, t).getInfo().getName())) {
            return t;
         }
      }
      throw new AssertionError("no tag " + HAS_VR_DISKS_TAG);
   }

   private static Set<URI> attached(TagManager tm, ManagedObjectReference tag) {
      return new HashSet<>(Arrays.asList(tm.queryAttachedObjects(tag)));
   }

   /** The URI the server names a datastore of its VC by. */
   private static URI datastore(String moid) {
      return VmomiUtil.createDirectURI(new MoRef<>("Datastore", moid, standIn.getVcInstanceUuid()));
   }

   /** A replication group with one VM: its configuration files on the first datastore, a disk on the second. */
   private static SecondaryGroupEntity group(String configDatastore, String diskDatastore) {
      DiskEntity disk = new DiskEntity();
      disk.setDestinationDatastoreMoid(diskDatastore);
      SecondaryVirtualMachineEntity vm = new SecondaryVirtualMachineEntity();
      vm.setConfigFilesDatastoreMoid(configDatastore);
      vm.setDisks(new ArrayList<>(List.of(disk)));
      SecondaryGroupEntity group = new SecondaryGroupEntity();
      group.setSecondaryVirtualMachines(new ArrayList<>(List.of(vm)));
      return group;
   }

   private static void waitFor(String what, Supplier<Boolean> done) throws InterruptedException {
      long end = System.currentTimeMillis() + 120_000;
      while (!done.get()) {
         assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
         Thread.sleep(200);
      }
   }

   /** The shipped settings, pointed at the stand-in, the test database and a free port. */
   private static void writeConfiguration(File cfg, String standInUrl, int hmsPort) throws Exception {
      String xml;
      try (InputStream in = DatastoreTaggingJobTest.class.getClassLoader()
            .getResourceAsStream("hms-configuration.xml")) {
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
   }

   private static void writeServerStores(File keystore, File truststore) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      X500Principal name = new X500Principal("CN=127.0.0.1, OU=hms test");
      long now = System.currentTimeMillis();
      Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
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
