/* Stand-in for the helper library's connection: a remote-call client made from connection
 * settings and logged in with their login strategy; close logs out and shuts the client down. */
package com.vmware.vlsi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vlsi.client.http.HttpSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlsiConnection implements AutoCloseable {
   private static final Logger log = LoggerFactory.getLogger(VlsiConnection.class);

   private final VlsiSettings settings;
   private final Client client;

   protected VlsiConnection(VlsiSettings settings) throws Exception {
      this.settings = settings;
      HttpSettings http = settings.getHttpSettings();
      this.client = Client.Factory.createClient(http.getUri(), http.getVersion(), http.getVmodlContext(),
            http.createClientConfiguration());
      try {
         settings.getAuthenticator().login(client);
      } catch (Exception e) {
         client.shutdown();
         throw e;
      }
   }

   public Client getClient() {
      return client;
   }

   public VlsiSettings getSettings() {
      return settings;
   }

   public <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      return client.createStub(type, ref);
   }

   @Override
   public void close() {
      try {
         settings.getAuthenticator().logout(client);
      } catch (RuntimeException e) {
         log.debug("Logout from {} failed: {}", settings.getHttpSettings().getUri(), e.toString());
      } finally {
         client.shutdown();
      }
   }
}
