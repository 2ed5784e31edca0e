/* Stand-in host program: plays, on 127.0.0.1, the hosts the replication server and its tools talk to
 * (the lookup service, SSO admin and token service, the service-account management service (/api),
 * the host-settings depots beside it and their file upload (DepotStandIn),
 * the storage-policy service (/pbm/sdk, its profiles from the data file),
 * the inventory service's tagging (/inventory/sdk, tags kept in memory),
 * the VC with its inventory, property collector,
 * sessions, extensions, tasks, HBR manager and guest operations, an HBR replication server and the
 * telemetry upload service), all through the remote-call runtime on one HTTPS port:
 *
 *   java -cp "target/hms.jar:target/lib/*" com.vmware.vim.standin.HostStandIn \
 *        --user U --password P [--port N] [--host 127.0.0.1] [--data inventory.json]
 *        [--keystore standin.p12] [--keystore-password changeit] [--vc-uuid UUID] [--site default-site]
 *        [--appliance-vm vm-N]
 *        [--embedded-hbr VM]
 *
 * Each option may also be given as a system property "standin.<option>" (e.g. -Dstandin.port=8443).
 * Port 0 (the default) takes a free port. The data file (default: the class-path resource
 * standin/inventory.json) holds the VC's inventory. The keystore, when given, keeps the TLS and
 * token-signing keys between runs (created on the first run), so the printed thumbprint stays the
 * same. The VM named by --appliance-vm plays the appliance in the VC's guest operations: its programs
 * run on this machine (see GuestStandIn). With --embedded-hbr, the program also plays the
 * replication server embedded in the appliance VM of that id, at the address the server's code names
 * for it (https://127.0.0.1:8123/), writes that server's uuid to /etc/vmware/hbrsrv.uuid.conf (put back
 * as it was when the program stops) and puts its certificate in the VM's guest info (hbr.hbrsrv-cert);
 * on SIGHUP that server restarts with a new key (see restartEmbeddedHbr). At start the program prints
 * the service URLs and the thumbprint, then serves until stopped. */
package com.vmware.vim.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.jvsl.sessions.net.CertificateThumbprint;
import com.vmware.jvsl.util.CertificateValidator;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.HttpsEndpoint;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;
import com.vmware.vim.vmomi.server.http.impl.TcServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostStandIn {
   private static final Logger log = LoggerFactory.getLogger(HostStandIn.class);

   static final String LOOKUP_PATH = "/lookupservice/sdk";
   static final String SSO_ADMIN_PATH = "/sso-adminserver/sdk";
   static final String STS_PATH = "/sts/STSService";
   static final String VC_PATH = "/sdk";
   static final String HBR_PATH = "/hbr";
   /** Followed by a host's id: the host's replication server (hbrsrvuw). */
   static final String HBRSRVUW_PATH = "/hbrsrvuw/";
   static final String UPLOAD_PATH = "/ph";
   static final String SVCACCOUNT_PATH = "/api";
   static final String PBM_PATH = "/pbm/sdk";
   /** The solution user the storage-policy service runs as (its registration's owner). */
   static final String PBM_OWNER = "storage-policy-service";
   /** Where the server's code looks for the replication server embedded in its appliance, and its uuid. */
   static final int EMBEDDED_HBR_PORT = 8123;
   static final Path EMBEDDED_HBR_UUID_CONF = Paths.get("/etc/vmware/hbrsrv.uuid.conf");

   /** The settings of one run. */
   static final class Settings {
      String host = "127.0.0.1";
      int port;
      String user;
      String password;
      String data;
      String keystore;
      String keystorePassword = "changeit";
      String vcUuid;
      /** The port of the VC's reverse-proxy HTTP port (the SDK tunnel proxy), known once it listens. */
      int proxyHttpPort;
      String site = "default-site";
      String applianceVm;
      /** The VM that plays an appliance with its embedded replication server, or null. */
      String embeddedHbr;

      static Settings parse(String[] args) {
         Map<String, String> given = new LinkedHashMap<>();
         for (String key : new String[] { "host", "port", "user", "password", "data", "keystore",
               "keystore-password", "vc-uuid", "site", "appliance-vm", "embedded-hbr" }) {
            String v = System.getProperty("standin." + key);
            if (v != null) {
               given.put(key, v);
            }
         }
         for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--") || i + 1 >= args.length) {
               throw new IllegalArgumentException("Unexpected argument " + a);
            }
            given.put(a.substring(2), args[++i]);
         }
         Settings s = new Settings();
         for (Map.Entry<String, String> e : given.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
            case "host":
               s.host = v;
               break;
            case "port":
               s.port = Integer.parseInt(v);
               break;
            case "user":
               s.user = v;
               break;
            case "password":
               s.password = v;
               break;
            case "data":
               s.data = v;
               break;
            case "keystore":
               s.keystore = v;
               break;
            case "keystore-password":
               s.keystorePassword = v;
               break;
            case "vc-uuid":
               s.vcUuid = v;
               break;
            case "site":
               s.site = v;
               break;
            case "appliance-vm":
               s.applianceVm = v;
               break;
            case "embedded-hbr":
               s.embeddedHbr = v;
               break;
            default:
               throw new IllegalArgumentException("Unknown option --" + e.getKey());
            }
         }
         if (s.user == null || s.password == null) {
            throw new IllegalArgumentException("--user and --password are required");
         }
         return s;
      }
   }

   private final Settings settings;
   private final TcServer server = new TcServer();
   private TcServer embeddedHbrServer = new TcServer();
   /** Once the embedded server's uuid file is written: what it held before (null: no file), its folder made or not. */
   private boolean uuidConfWritten;
   private byte[] uuidConfBefore;
   private boolean uuidConfDirMade;
   private Keys tls;
   private Keys signing;
   private int port;
   private Sts sts;
   private LookupStandIn lookup;
   private VcStandIn vc;
   /** The replication servers: the appliance's, then the hosts'. */
   private final List<HbrStandIn> hbrs = new ArrayList<>();
   /** The groups removed with their data kept, by id (on their datastores, for any of its servers). */
   private final Map<String, com.vmware.vim.binding.hbr.replica.GroupSpec> keptGroups =
         new java.util.concurrent.ConcurrentHashMap<>();
   private HbrStandIn embeddedHbr;
   private CallPipeline embeddedHbrPipeline;
   private Inventory inventory;
   private DepotStandIn depots;
   private UploadServlet upload;

   /** A private key with its certificate. */
   static final class Keys {
      final PrivateKey key;
      final X509Certificate cert;

      Keys(PrivateKey key, X509Certificate cert) {
         this.key = key;
         this.cert = cert;
      }
   }

   HostStandIn(Settings settings) {
      this.settings = settings;
   }

   public static void main(String[] args) throws Exception {
      Settings settings;
      try {
         settings = Settings.parse(args);
      } catch (IllegalArgumentException e) {
         System.err.println(e.getMessage());
         System.err.println("usage: HostStandIn --user U --password P [--port N] [--host H] [--data FILE]"
               + " [--keystore FILE] [--keystore-password P] [--vc-uuid UUID] [--site NAME] [--appliance-vm VM]"
               + " [--embedded-hbr VM]");
         System.exit(2);
         return;
      }
      final HostStandIn standIn = new HostStandIn(settings);
      standIn.start();
      if (settings.embeddedHbr != null) {
         // SIGHUP: the embedded replication server restarts with a new key
         sun.misc.Signal.handle(new sun.misc.Signal("HUP"), signal -> {
            try {
               standIn.restartEmbeddedHbr();
            } catch (Exception e) {
               log.warn("Restart of the embedded replication server failed", e);
            }
         });
      }
      final CountDownLatch stopped = new CountDownLatch(1);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
         try {
            standIn.stop();
         } catch (Exception e) {
            log.warn("Stop failed", e);
         }
         stopped.countDown();
      }));
      stopped.await();
   }

   void start() throws Exception {
      JsonNode data = readData();
      loadKeys();
      File keystoreFile = tlsKeystore();

      inventory = new Inventory();
      inventory.load(data);

      CallPipeline lookupPipeline = new CallPipeline(LOOKUP_PATH, null);
      CallPipeline ssoPipeline = new CallPipeline(SSO_ADMIN_PATH, null);
      CallPipeline stsPipeline = new CallPipeline(STS_PATH, null);
      CallPipeline vcPipeline = new CallPipeline(VC_PATH, inventory);
      CallPipeline hbrPipeline = new CallPipeline(HBR_PATH, null);
      CallPipeline svcAccountPipeline = new CallPipeline(SVCACCOUNT_PATH, null);
      CallPipeline pbmPipeline = new CallPipeline(PBM_PATH, null);

      sts = new Sts(settings.user, settings.password, signing);
      SsoAdminStandIn ssoAdmin = new SsoAdminStandIn(sts, settings.user);
      sts.setSolutionUsers(ssoAdmin);
      ssoAdmin.register(ssoPipeline);
      sts.register(stsPipeline);
      new ServiceAccountStandIn(sts, ssoAdmin).register(svcAccountPipeline);
      depots = new DepotStandIn(ssoAdmin, (key, user) -> vc.new Sessions().sessionIsActive(key, user));
      depots.register(svcAccountPipeline);
      lookup = new LookupStandIn(settings.site);
      lookup.register(lookupPipeline);
      TunnelProxy tunnel = new TunnelProxy(settings.host, () -> port);
      settings.proxyHttpPort = tunnel.getPort();
      vc = new VcStandIn(inventory, data, settings, sts);
      vc.setHostCertificate(tls.cert);
      vc.register(vcPipeline);
      hbrs.add(new HbrStandIn(settings, inventory, null, null, keptGroups));
      hbrs.get(0).register(hbrPipeline);
      // the replication servers of the hosts that run the service
      List<CallPipeline> hostHbrPipelines = new ArrayList<>();
      for (Inventory.Obj host : inventory.ofType("HostSystem")) {
         Object services = inventory.getProperty(String.valueOf(inventory.getProperty(host.id,
               "configManager.serviceSystem.value")), "serviceInfo.service");
         if (services instanceof com.vmware.vim.binding.vim.host.Service[] && Arrays.stream(
               (com.vmware.vim.binding.vim.host.Service[]) services).anyMatch(sv -> "hbrsrv".equals(sv.key))) {
            hostHbrPipelines.add(new CallPipeline(HBRSRVUW_PATH + host.id, null));
            hbrs.add(new HbrStandIn(settings, inventory, null, host.id, keptGroups));
            hbrs.get(hbrs.size() - 1).register(hostHbrPipelines.get(hostHbrPipelines.size() - 1));
         }
      }
      hbrs.forEach(h -> h.writesFilesWith(vc::writeFile));
      new PbmStandIn(data, sts, PBM_OWNER, vc.getInstanceUuid()).register(pbmPipeline);
      CallPipeline taggingPipeline = new CallPipeline(TaggingStandIn.PATH, null);
      new TaggingStandIn(sts, inventory, vc.getInstanceUuid()).register(taggingPipeline);
      GuestStandIn guest = new GuestStandIn(inventory, settings.password, () -> "https://" + hostForUrl() + ":" + port,
            settings.applianceVm);
      guest.register(vcPipeline, vc.getContent());
      upload = new UploadServlet();

      List<Service> services = new ArrayList<>();
      for (CallPipeline p : new CallPipeline[] { lookupPipeline, ssoPipeline, stsPipeline, vcPipeline, hbrPipeline,
            svcAccountPipeline, pbmPipeline, taggingPipeline }) {
         services.add(p.createService());
      }
      for (CallPipeline p : hostHbrPipelines) {
         services.add(p.createService());
      }
      // what comes through the SDK tunnel (TunnelProxy) has no path of its own: the VC answers at the root
      services.add(vcPipeline.createService("/"));
      ServiceImpl uploadService = new ServiceImpl();
      uploadService.setPath(UPLOAD_PATH);
      uploadService.setServlet(upload);
      services.add(uploadService);
      ServiceImpl guestFileService = new ServiceImpl();
      guestFileService.setPath(GuestStandIn.TRANSFER_PATH);
      guestFileService.setServlet(guest.transferServlet());
      services.add(guestFileService);

      server.setEndpoints(new Endpoint[] { endpoint(settings.host, settings.port, keystoreFile) });
      server.setServices(services.toArray(new Service[0]));
      server.start();
      port = server.getLocalPort();
      for (int i = 0; i < hbrs.size(); i++) {
         hbrs.get(i).listen(port, i);
      }
      if (settings.embeddedHbr != null) {
         startEmbeddedHbr(inventory, keystoreFile);
      }
      depots.startUploads(settings.host);

      String base = "https://" + hostForUrl() + ":" + port;
      lookup.registerPlatform(URI.create(base + SSO_ADMIN_PATH), URI.create(base + STS_PATH),
            URI.create(base + VC_PATH), URI.create(base + SVCACCOUNT_PATH), vc.getInstanceUuid(), tls.cert,
            signing.cert);
      lookup.registerPbm(URI.create(base + PBM_PATH), PBM_OWNER + "@" + sts.getDomain(), vc.getInstanceUuid(),
            tls.cert);

      String thumbprint = CertificateThumbprint.fromCertificate(tls.cert).toString();
      System.out.println("Host stand-in started on " + base);
      System.out.println("  lookup service: " + base + LOOKUP_PATH);
      System.out.println("  SSO admin:      " + base + SSO_ADMIN_PATH);
      System.out.println("  token service:  " + base + STS_PATH);
      System.out.println("  VC:             " + base + VC_PATH + " (instance uuid " + vc.getInstanceUuid() + ")");
      System.out.println("  HBR server:     " + base + HBR_PATH);
      System.out.println("  hosts' HBR servers: " + base + HBRSRVUW_PATH + "<host id>");
      System.out.println("  service accounts: " + base + SVCACCOUNT_PATH);
      System.out.println("  upload service: " + base + UPLOAD_PATH);
      System.out.println("  storage policies: " + base + PBM_PATH);
      if (embeddedHbr != null) {
         System.out.println("  embedded HBR server of " + settings.embeddedHbr + ": https://127.0.0.1:"
               + EMBEDDED_HBR_PORT + "/ (uuid " + embeddedHbr.getInstanceUuid() + ")");
      }
      System.out.println("  thumbprint:     " + thumbprint);
      System.out.println("  thumbprint SHA-1: " + CertificateThumbprint.fromCertificate(tls.cert, "SHA-1"));
      System.out.println("port=" + port);
      System.out.flush();
      log.info("Host stand-in started on {}", base);
   }

   public void stop() throws Exception {
      server.stop();
      for (HbrStandIn h : hbrs) {
         h.stop();
      }
      depots.stop();
      if (embeddedHbr != null) {
         embeddedHbrServer.stop();
         embeddedHbr.stop();
      }
      if (uuidConfWritten) {
         if (uuidConfBefore != null) {
            Files.write(EMBEDDED_HBR_UUID_CONF, uuidConfBefore);
         } else {
            Files.deleteIfExists(EMBEDDED_HBR_UUID_CONF);
            if (uuidConfDirMade) {
               Files.deleteIfExists(EMBEDDED_HBR_UUID_CONF.getParent());
            }
         }
      }
   }

   private HttpsEndpoint endpoint(String host, int onPort, File keystoreFile) {
      HttpsEndpoint endpoint = new HttpsEndpoint(onPort);
      endpoint.setHost(host);
      endpoint.setKeyStorePath(keystoreFile.getAbsolutePath());
      endpoint.setKeyStoreType("PKCS12");
      endpoint.setKeyStorePassword(settings.keystorePassword);
      endpoint.setKeyAlias("tls");
      return endpoint;
   }

   /**
    * The replication server embedded in the appliance VM (see the class comment); it takes replication
    * traffic at the loopback address numbered after its port, as the stand-in's other server does.
    */
   private void startEmbeddedHbr(Inventory inventory, File keystoreFile) throws Exception {
      embeddedHbr = new HbrStandIn(settings, inventory, settings.embeddedHbr, null, keptGroups);
      CallPipeline pipeline = new CallPipeline("/", null);
      embeddedHbr.register(pipeline);
      embeddedHbr.writesFilesWith(vc::writeFile);
      VcStandIn.Entity.setExtraConfig(inventory, settings.embeddedHbr, new OptionValue[] {
            new OptionValue("guestinfo.hbr.hbrsrv-cert", CertificateValidator.toPEM(tls.cert)) });
      embeddedHbrPipeline = pipeline;
      embeddedHbrServer.setEndpoints(new Endpoint[] { endpoint("127.0.0.1", EMBEDDED_HBR_PORT, keystoreFile) });
      embeddedHbrServer.setServices(new Service[] { pipeline.createService() });
      embeddedHbrServer.start();
      embeddedHbr.listen(EMBEDDED_HBR_PORT, 0);
      uuidConfDirMade = !Files.isDirectory(EMBEDDED_HBR_UUID_CONF.getParent());
      uuidConfBefore = Files.exists(EMBEDDED_HBR_UUID_CONF) ? Files.readAllBytes(EMBEDDED_HBR_UUID_CONF) : null;
      Files.createDirectories(EMBEDDED_HBR_UUID_CONF.getParent());
      Files.write(EMBEDDED_HBR_UUID_CONF, embeddedHbr.getInstanceUuid().getBytes(StandardCharsets.UTF_8));
      uuidConfWritten = true;
   }

   /**
    * The embedded replication server restarts with a new key, as after the appliance's certificate is
    * replaced: it keeps what it holds, and its new certificate is the one in the VM's guest info.
    */
   private synchronized void restartEmbeddedHbr() throws Exception {
      Keys keys = newKeys("CN=127.0.0.1, OU=embedded replication server", true);
      File keystore = Files.createTempFile("embedded-hbr", ".p12").toFile();
      keystore.deleteOnExit();
      writeKeystore(keystore, keys);
      embeddedHbrServer.stop();
      VcStandIn.Entity.setExtraConfig(inventory, settings.embeddedHbr, new OptionValue[] {
            new OptionValue("guestinfo.hbr.hbrsrv-cert", CertificateValidator.toPEM(keys.cert)) });
      embeddedHbrServer = new TcServer();
      embeddedHbrServer.setEndpoints(new Endpoint[] { endpoint("127.0.0.1", EMBEDDED_HBR_PORT, keystore) });
      embeddedHbrServer.setServices(new Service[] { embeddedHbrPipeline.createService() });
      embeddedHbrServer.start();
      System.out.println("embedded HBR server restarted, thumbprint "
            + CertificateThumbprint.fromCertificate(keys.cert));
   }

   public int getPort() {
      return port;
   }

   /** The telemetry uploads received (JSON documents), oldest first. */
   public List<String> telemetryUploads() {
      return upload.bodies();
   }

   /** Whether this stand-in serves the VC's file upload (its fixed port was free). */
   public boolean servesFileUploads() {
      return depots.servesUploads();
   }

   /** Starts a stand-in inside this process, with the program's options (used by tests). */
   public static HostStandIn startInProcess(String... args) throws Exception {
      HostStandIn standIn = new HostStandIn(Settings.parse(args));
      standIn.start();
      return standIn;
   }

   /** The SHA-256 thumbprint of the TLS certificate, as printed at start. */
   public String getThumbprint() {
      return CertificateThumbprint.fromCertificate(tls.cert).toString();
   }

   /** The instance UUID of the VC. */
   public String getVcInstanceUuid() {
      return vc.getInstanceUuid();
   }

   private String hostForUrl() {
      return settings.host.contains(":") ? "[" + settings.host + "]" : settings.host;
   }

   private JsonNode readData() throws Exception {
      ObjectMapper mapper = new ObjectMapper();
      if (settings.data != null) {
         return mapper.readTree(new File(settings.data));
      }
      try (InputStream in = HostStandIn.class.getClassLoader().getResourceAsStream("standin/inventory.json")) {
         if (in == null) {
            throw new IllegalStateException("No --data file and no standin/inventory.json on the class path");
         }
         return mapper.readTree(in);
      }
   }

   /** The TLS and signing keys: from the keystore when it exists, else new (and saved when one is named). */
   private void loadKeys() throws Exception {
      char[] pw = settings.keystorePassword.toCharArray();
      if (settings.keystore != null && new File(settings.keystore).isFile()) {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         try (InputStream in = new FileInputStream(settings.keystore)) {
            ks.load(in, pw);
         }
         tls = new Keys((PrivateKey) ks.getKey("tls", pw), (X509Certificate) ks.getCertificate("tls"));
         signing = new Keys((PrivateKey) ks.getKey("sts", pw), (X509Certificate) ks.getCertificate("sts"));
         return;
      }
      tls = newKeys("CN=" + settings.host + ", OU=host stand-in", true);
      signing = newKeys("CN=token service signing, OU=host stand-in", false);
      if (settings.keystore != null) {
         writeKeystore(new File(settings.keystore), tls);
      }
   }

   private File tlsKeystore() throws Exception {
      if (settings.keystore != null) {
         return new File(settings.keystore);
      }
      File f = Files.createTempFile("standin", ".p12").toFile();
      f.deleteOnExit();
      writeKeystore(f, tls);
      return f;
   }

   private void writeKeystore(File f, Keys tlsKeys) throws Exception {
      char[] pw = settings.keystorePassword.toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, pw);
      ks.setKeyEntry("tls", tlsKeys.key, pw, new Certificate[] { tlsKeys.cert });
      ks.setKeyEntry("sts", signing.key, pw, new Certificate[] { signing.cert });
      try (OutputStream out = new FileOutputStream(f)) {
         ks.store(out, pw);
      }
   }

   private Keys newKeys(String dn, boolean server) throws Exception {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      X500Principal name = new X500Principal(dn);
      long now = System.currentTimeMillis();
      JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(3650)), name,
            kp.getPublic());
      if (server) {
         List<GeneralName> names = new ArrayList<>();
         names.add(new GeneralName(GeneralName.dNSName, "localhost"));
         names.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
         if (!"localhost".equals(settings.host) && !"127.0.0.1".equals(settings.host)) {
            names.add(new GeneralName(settings.host.matches("[0-9.]+|.*:.*") ? GeneralName.iPAddress
                  : GeneralName.dNSName, settings.host));
         }
         b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names.toArray(new GeneralName[0])));
      }
      X509Certificate cert = new JcaX509CertificateConverter()
            .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
      return new Keys(kp.getPrivate(), cert);
   }
}
