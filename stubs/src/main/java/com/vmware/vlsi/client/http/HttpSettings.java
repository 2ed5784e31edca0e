/* Stand-in for the helper library's connection settings of one server: address, proxy, limits,
 * certificates, thumbprint verifier, executor and API version; makes the remote-call runtime's
 * client configuration and URI. */
package com.vmware.vlsi.client.http;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vlsi.executor.ExecutorFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

public class HttpSettings {
   private final String scheme;
   private final String host;
   private final int port;
   private final String path;
   private final String proxyHost;
   private final String proxyScheme;
   private final int proxyPort;
   private final int maxConnections;
   private final int timeoutMs;
   private final KeyStore keyStore;
   private final String keyPassword;
   private final ThumbprintVerifier thumbprintVerifier;
   private final ExecutorFactory executorFactory;
   private final KeyStore trustStore;
   private final Class<?> version;
   private final VmodlContext vmodlContext;

   public HttpSettings(String scheme, String host, int port, String path, String proxyHost, String proxyScheme,
         int proxyPort, int maxConnections, int timeoutMs, KeyStore keyStore, String keyPassword,
         ThumbprintVerifier thumbprintVerifier, ExecutorFactory executorFactory, KeyStore trustStore,
         Class<?> version, VmodlContext vmodlContext) {
      this.scheme = scheme;
      this.host = host;
      this.port = port;
      this.path = path;
      this.proxyHost = proxyHost;
      this.proxyScheme = proxyScheme;
      this.proxyPort = proxyPort;
      this.maxConnections = maxConnections;
      this.timeoutMs = timeoutMs;
      this.keyStore = keyStore;
      this.keyPassword = keyPassword;
      this.thumbprintVerifier = thumbprintVerifier;
      this.executorFactory = executorFactory;
      this.trustStore = trustStore;
      this.version = version;
      this.vmodlContext = vmodlContext;
   }

   public URI getUri() {
      try {
         return new URI(scheme == null ? "https" : scheme, null, host, port, path == null || path.isEmpty() ? "/" : path,
               null, null);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid server address " + host + ":" + port, e);
      }
   }

   public Class<?> getVersion() {
      return version;
   }

   public VmodlContext getVmodlContext() {
      return vmodlContext != null ? vmodlContext : VmodlContext.getContext();
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   /** A fresh client configuration from these settings. */
   public HttpClientConfiguration createClientConfiguration() {
      HttpConfiguration http = new HttpConfigurationImpl();
      http.setThumbprintVerifier(thumbprintVerifier);
      http.setTrustStore(trustStore);
      http.setKeyStore(keyStore);
      if (keyPassword != null) {
         http.getKeyStoreConfig().setKeyPassword(keyPassword);
      }
      http.setTimeoutMs(timeoutMs > 0 ? timeoutMs : 0);
      http.setMaxConnections(maxConnections);
      if (proxyHost != null) {
         http.setDefaultProxy(proxyHost, proxyPort, proxyScheme);
      }
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.setHttpConfiguration(http);
      if (executorFactory != null) {
         config.setExecutor(executorFactory.getExecutor());
      }
      return config;
   }
}
