/* Stand-in for the helper library's remote-call session wrapper: withClient builds a client of the
 * server at uri (HTTP settings from createHttpConfiguration, API version from getVersion), runs
 * the body with it and shuts it down again. Failures reach the caller unchecked (checked ones
 * wrapped in RuntimeException). */
package com.vmware.jvsl.run;

import com.vmware.jvsl.util.HttpConfigurationFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class VlsiRunnable {

   protected URI uri;
   protected Client client;

   public VlsiRunnable(URI uri) {
      this.uri = uri;
   }

   protected abstract void run() throws Exception;

   /** The API version class of the client; null lets the runtime choose. */
   protected Class<?> getVersion() {
      return null;
   }

   /** The process's default client HTTP settings. */
   protected HttpConfiguration createHttpConfiguration() {
      return HttpConfigurationFactory.Factory.createHttpConfiguration();
   }

   protected void connect(HttpConfiguration config, Executor executor) throws Exception {
      final HttpClientConfiguration clientConfiguration = HttpClientConfiguration.Factory.newInstance();
      clientConfiguration.setHttpConfiguration(config);
      clientConfiguration.setExecutor(executor);
      client = Client.Factory.createClient(uri, getVersion(), clientConfiguration);
   }

   protected void cleanup() throws Exception {
      if (client != null) {
         client.shutdown();
         client = null;
      }
   }

   public Client getClient() {
      return client;
   }

   public static void withClient(VlsiRunnable runnable) {
      execute(runnable);
   }

   static void execute(VlsiRunnable runnable) {
      final ExecutorService executor = Executors.newCachedThreadPool();
      try {
         try {
            runnable.connect(runnable.createHttpConfiguration(), executor);
            runnable.run();
         } finally {
            runnable.cleanup();
         }
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         executor.shutdownNow();
      }
   }
}
