/*
 * Stand-in for the orchestration host: a short example that plays the host's part for the
 * replication plug-in. It trusts the VC's certificate (fetched once, as an administrator imports
 * it), stores the VC plug-in's endpoint configuration, creates the plug-in's adaptor and factory for
 * a user token, then calls the plug-in's finders and scripting objects and prints what they find:
 *
 *   java -cp "target/hms.jar:target/lib/*" com.vmware.o11n.plugin.sdk.host.ExampleHost \
 *        --vc https://127.0.0.1:PORT/sdk --user U --password P [--remote-user U2 --remote-password P2]
 *        [--trust https://127.0.0.1:PORT2/sdk,...]
 *
 * The remote sites' credentials default to the user's own; --trust names the other servers whose
 * certificates the host trusts too (e.g. a paired site's VC). It ends with exit 0, or 1 when it cannot list.
 * The VC is the host stand-in's (HostStandIn) with a replication server registered in it.
 */
package com.vmware.o11n.plugin.sdk.host;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;
import com.vmware.hms.o11n.HmsPluginAdaptor;
import com.vmware.hms.o11n.HmsPluginFactory;
import com.vmware.hms.o11n.model.ConfigurationSettings;
import com.vmware.hms.o11n.model.PluginConfig;
import com.vmware.hms.o11n.model.ReplicationIssue;
import com.vmware.hms.o11n.model.ScriptingObject;
import com.vmware.hms.o11n.model.Site;
import com.vmware.hms.o11n.model.VcRemoteSite;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class ExampleHost {

   private ExampleHost() {
   }

   public static void main(String[] args) throws Exception {
      Map<String, String> opts = new HashMap<>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
      }
      if (!opts.containsKey("vc") || !opts.containsKey("user") || !opts.containsKey("password")) {
         System.err.println("usage: ExampleHost --vc https://HOST:PORT/sdk --user U --password P"
               + " [--remote-user U --remote-password P] [--trust URL,...]");
         System.exit(2);
      }
      int rc = 0;
      try {
         list(opts);
      } catch (Exception e) {
         System.out.println("failed: " + e.getMessage());
         rc = 1;
      }
      // the plug-in's executor threads keep the JVM alive
      System.exit(rc);
   }

   /** Lists what the plug-in finds for the options' user. */
   private static void list(Map<String, String> opts) throws Exception {
      HmsPluginFactory factory = createFactory(new MemoryEndpointConfigurationService(), opts.get("vc"),
            opts.get("user"), opts.get("password"),
            opts.containsKey("trust") ? opts.get("trust").split(",") : new String[0]);
      PluginConfig config = PluginConfig.createScriptingSingleton(factory);
      String remoteUser = opts.getOrDefault("remote-user", opts.get("user"));
      String remotePassword = opts.getOrDefault("remote-password", opts.get("password"));

      ConfigurationSettings settings = config.getConfigurationSettings();
      config.saveConfigurationSettings(settings);
      settings = config.getConfigurationSettings();
      System.out.println("settings: maxConnections=" + settings.getMaxConnections() + " sessionTimeout="
            + settings.getSessionTimeout() + " connectTimeout=" + settings.getConnectTimeout());

      List<Object> sites = factory.findAll("Site", "").getElements();
      System.out.println("sites: " + sites.size());
      for (Object o : sites) {
         Site site = (Site) o;
         System.out.println("site " + site.getName() + " (" + site.getId() + ", VC " + site.getVcInstanceUuid() + ")");
         show("  outgoing issues", () -> issues(site.getReplicationIssues(true, null)));
         show("  incoming issues", () -> issues(site.getReplicationIssues(false, null)));
         for (Object r : factory.findChildrenInRelation(new InventoryRef("Site", site.getId()), "VcRemoteSite")) {
            VcRemoteSite remote = (VcRemoteSite) r;
            System.out.println("  remote site " + remote.getName() + " (" + remote.getUri() + ")");
            config.registerRemoteVcSite(remote, remoteUser, remotePassword);
            System.out.println("    credentials registered for " + remoteUser);
            show("    datastores", () -> names(remote.getDatastores()));
            show("    storage profiles", () -> names(remote.getStorageProfiles()));
            show("    replications to", () -> names(remote.getReplicationsTo()));
            show("    replications from", () -> names(remote.getReplicationsFrom()));
            config.unregisterRemoteVcSite(remote);
            System.out.println("    credentials unregistered");
         }
      }
      show("replication issues", () -> issues(factory.findAll("ReplicationIssue", "").getElements()));
   }

   /** Prints what one call finds, or why it failed; the example goes on with the next call. */
   private static void show(String label, Callable<?> call) {
      try {
         System.out.println(label + ": " + call.call());
      } catch (Exception e) {
         System.out.println(label + ": failed: " + e.getMessage());
      }
   }

   private static List<String> names(List<? extends ScriptingObject> objects) {
      List<String> names = new ArrayList<>();
      for (ScriptingObject o : objects) {
         names.add(o.getName());
      }
      return names;
   }

   /** Each issue's object, type and the message of its fault when it has one. */
   private static List<String> issues(List<?> issues) {
      List<String> lines = new ArrayList<>();
      for (Object o : issues) {
         ReplicationIssue issue = (ReplicationIssue) o;
         lines.add(issue.getTargetObjectName() + " " + issue.getIssueType()
               + (issue.getFault() == null ? "" : " (" + issue.getFault().getMessage() + ")"));
      }
      return lines;
   }

   /**
    * What the host does for a user: the VC plug-in's configuration points at the VC, the SSL
    * service trusts the VC's certificate (and those of the other servers given, as an administrator
    * imports them), and the adaptor creates the factory for the user's token.
    */
   public static HmsPluginFactory createFactory(MemoryEndpointConfigurationService endpoints, String vcUrl,
         String user, String password, String... otherServers) throws Exception {
      IEndpointConfigurationService vcPlugin = endpoints.getEndpointConfigurationServiceForPlugin("VC");
      IEndpointConfiguration vc = vcPlugin.newEndpointConfiguration("vc-1");
      vc.setString("url", vcUrl);
      vc.setString("enabled", "true");
      vc.setString("sharedLoginMode", "true");
      vc.setString("administratorUsername", user);
      vc.setPassword("administratorPassword", password);
      vcPlugin.saveEndpointConfiguration(vc);

      KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
      trust.load(null, null);
      trust.setCertificateEntry("vc", serverCertificate(URI.create(vcUrl)));
      for (int i = 0; i < otherServers.length; i++) {
         trust.setCertificateEntry("server-" + i, serverCertificate(URI.create(otherServers[i])));
      }

      HmsPluginAdaptor adaptor = new HmsPluginAdaptor();
      adaptor.addHostService("endpointConfigurationService", endpoints);
      adaptor.addHostService("sslService", new TrustStoreSslService(trust));
      return (HmsPluginFactory) adaptor.createPluginFactory(new UserToken(user, password));
   }

   /** The certificate a TLS server presents, read without judging it (the administrator's import). */
   private static Certificate serverCertificate(URI uri) throws Exception {
      X509TrustManager acceptAll = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { acceptAll }, new SecureRandom());
      int port = uri.getPort() < 0 ? 443 : uri.getPort();
      try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(uri.getHost(), port)) {
         socket.startHandshake();
         return socket.getSession().getPeerCertificates()[0];
      }
   }
}
