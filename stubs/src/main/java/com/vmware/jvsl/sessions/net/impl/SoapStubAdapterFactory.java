/* Stand-in for the session library's factory of remote-call clients to one server endpoint
 * (address, port, path, API version, TLS settings, executor). */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ExistingRequestContextProviderImpl;
import com.vmware.jvsl.util.ExceptionAdapter;
import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executor;

public class SoapStubAdapterFactory {
   private final String address;
   private final int port;
   private final String path;
   private final VmodlVersion version;
   private final boolean useSsl;
   /** Two behaviour flags the callers pass; this stand-in keeps them for inspection only. */
   private final boolean flag1;
   private final boolean flag2;
   private final Executor threadPool;
   protected HttpConfiguration httpConfiguration;
   protected final ResultInterceptor resultInterceptor;

   public SoapStubAdapterFactory(String address, int port, String path, VmodlVersion version,
         boolean useSsl, boolean flag1, boolean flag2, Executor threadPool,
         HttpConfiguration httpConfiguration, ResultInterceptor resultInterceptor) {
      this.address = address;
      this.port = port;
      this.path = path;
      this.version = version;
      this.useSsl = useSsl;
      this.flag1 = flag1;
      this.flag2 = flag2;
      this.threadPool = threadPool;
      this.httpConfiguration = httpConfiguration;
      this.resultInterceptor = resultInterceptor;
   }

   public SoapStubAdapterFactory(String address, int port, String path, VmodlVersion version,
         boolean useSsl, boolean flag1, boolean flag2, Executor threadPool) {
      this(address, port, path, version, useSsl, flag1, flag2, threadPool, null, null);
   }

   public SoapStubAdapterFactory(String address, int port, String path, VmodlVersion version,
         boolean useSsl, Executor threadPool, HttpConfiguration httpConfiguration) {
      this(address, port, path, version, useSsl, false, false, threadPool, httpConfiguration, null);
   }

   public String getAddress() {
      return address;
   }

   public int getPort() {
      return port;
   }

   public String getPath() {
      return path;
   }

   public VmodlVersion getVersion() {
      return version;
   }

   public boolean isUseSsl() {
      return useSsl;
   }

   public Executor getThreadPool() {
      return threadPool;
   }

   public HttpConfiguration getHttpConfiguration() {
      return httpConfiguration;
   }

   /** The endpoint URI of the server (http or https, address, port, path). */
   public URI getServerUri() {
      try {
         String p = path == null || path.isEmpty() ? "/" : (path.startsWith("/") ? path : "/" + path);
         return new URI(useSsl ? "https" : "http", null, address, port, p, null, null);
      } catch (URISyntaxException e) {
         throw new ExceptionAdapter("Invalid server address " + address + ":" + port + path, e);
      }
   }

   /** A new client to the server; the caller shuts it down. */
   public Client createAdapter() {
      HttpClientConfiguration clientConfiguration = HttpConfigurationFactory.Factory
            .createHttpClientConfiguration(new ExistingRequestContextProviderImpl());
      clientConfiguration.setExecutor(threadPool);
      clientConfiguration.setHttpConfiguration(httpConfiguration);
      return Client.Factory.createClient(getServerUri(), version.getVersionClass(), clientConfiguration);
   }
}
