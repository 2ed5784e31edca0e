/* Stand-in for the remote-call runtime's HTTP server on embedded Tomcat: one connector per
 * endpoint (TLS from the endpoint's key store, client certificates requested but not required when
 * it asks so), one root context with the services' servlets and filters. */
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.Filter;
import com.vmware.vim.vmomi.server.http.Service;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.AbstractProtocol;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcServer extends AbstractServer {
   private static final Logger log = LoggerFactory.getLogger(TcServer.class);

   private final Tomcat tomcat = new Tomcat();
   private volatile boolean started;

   /** The embedded container (for configurators). */
   public Tomcat getServer() {
      return tomcat;
   }

   @Override
   public synchronized void start() throws Exception {
      if (started) {
         return;
      }
      File base = Files.createTempDirectory("tcserver").toFile();
      base.deleteOnExit();
      tomcat.setBaseDir(base.getAbsolutePath());
      Executor pool = getThreadPool();
      if (pool instanceof org.apache.catalina.Executor) {
         tomcat.getService().addExecutor((org.apache.catalina.Executor) pool);
      }
      boolean first = true;
      for (Endpoint endpoint : getEndpoints()) {
         Connector connector = createConnector(endpoint, pool);
         if (first) {
            tomcat.setConnector(connector);
            first = false;
         } else {
            tomcat.getService().addConnector(connector);
         }
      }
      Context ctx = tomcat.addContext("", base.getAbsolutePath());
      int n = 0;
      for (Service service : getServices()) {
         String name = "service" + (n++);
         Tomcat.addServlet(ctx, name, service.getServlet());
         for (String pattern : patterns(service.getPath())) {
            ctx.addServletMappingDecoded(pattern, name);
         }
      }
      n = 0;
      for (Filter filter : getFilters()) {
         FilterDef def = new FilterDef();
         def.setFilterName("filter" + n);
         def.setFilter(filter.getFilter());
         def.setFilterClass(filter.getFilter().getClass().getName());
         if (filter.getInitParameters() != null) {
            for (Map.Entry<String, String> e : filter.getInitParameters().entrySet()) {
               def.addInitParameter(e.getKey(), e.getValue());
            }
         }
         ctx.addFilterDef(def);
         FilterMap map = new FilterMap();
         map.setFilterName("filter" + n);
         map.addURLPatternDecoded(filter.getPath());
         ctx.addFilterMap(map);
         n++;
      }
      if (getServerConfigurator() != null) {
         getServerConfigurator().configure(this);
      }
      tomcat.start();
      started = true;
      log.info("HTTP server started on {} endpoint(s)", getEndpoints().length);
   }

   static String[] patterns(String path) {
      if (path == null || path.isEmpty() || "/".equals(path) || path.endsWith("/*") || path.startsWith("*.")) {
         return new String[] { path == null || path.isEmpty() ? "/" : path };
      }
      return new String[] { path, path + "/*" };
   }

   private Connector createConnector(Endpoint endpoint, Executor pool) {
      Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
      connector.setPort(endpoint.getPort());
      if (endpoint.getHost() != null) {
         connector.setProperty("address", endpoint.getHost());
      }
      if (endpoint instanceof HttpEndpoint) {
         HttpEndpoint e = (HttpEndpoint) endpoint;
         if (e.getMaxIdleTime() > 0) {
            connector.setProperty("connectionTimeout", Integer.toString(e.getMaxIdleTime()));
         }
         if (e.getAcceptQueueSize() > 0) {
            connector.setProperty("acceptCount", Integer.toString(e.getAcceptQueueSize()));
         }
      }
      if (pool != null && connector.getProtocolHandler() instanceof AbstractProtocol) {
         ((AbstractProtocol<?>) connector.getProtocolHandler()).setExecutor(pool);
      }
      if (endpoint instanceof HttpsEndpoint) {
         HttpsEndpoint e = (HttpsEndpoint) endpoint;
         connector.setSecure(true);
         connector.setScheme("https");
         connector.setProperty("SSLEnabled", "true");
         SSLHostConfig ssl = new SSLHostConfig();
         SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
         cert.setCertificateKeystoreFile(new File(e.getKeyStorePath()).getAbsolutePath());
         cert.setCertificateKeystoreType(e.getKeyStoreType());
         cert.setCertificateKeystorePassword(e.getKeyStorePassword());
         if (e.getKeyPassword() != null) {
            cert.setCertificateKeyPassword(e.getKeyPassword());
         }
         if (e.getKeyAlias() != null) {
            cert.setCertificateKeyAlias(e.getKeyAlias());
         }
         ssl.addCertificate(cert);
         if (e.isWantClientAuth()) {
            ssl.setCertificateVerification("optional");
            if (e.isTrustAllClients()) {
               ssl.setTrustManagerClassName(TrustAllClientsTrustManager.class.getName());
            }
         }
         if (e.getEnabledProtocols() != null && !e.getEnabledProtocols().isEmpty()) {
            ssl.setProtocols(e.getEnabledProtocols());
         }
         String[] ciphers = getEnabledSSLCiphers();
         if (ciphers != null && ciphers.length > 0 && !(ciphers.length == 1 && ciphers[0].isEmpty())) {
            ssl.setCiphers(String.join(",", ciphers));
         }
         connector.addSslHostConfig(ssl);
      }
      return connector;
   }

   @Override
   public synchronized void stop() throws Exception {
      if (!started) {
         return;
      }
      tomcat.stop();
      tomcat.destroy();
      started = false;
   }

   /** The port of the first connector as bound (useful when an endpoint asked for port 0). */
   public int getLocalPort() {
      return tomcat.getConnector().getLocalPort();
   }
}
