/* Stand-in for the remote-call runtime's client: makes stubs (proxies of binding interfaces) whose
 * calls go to one server over HTTP(S) as JSON; Factory builds clients for a server URI and API
 * version. */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;

public interface Client {
   <T> T createStub(Class<T> type, ManagedObjectReference ref);

   <T> T createStub(Class<T> type, String moId);

   ProtocolBinding getBinding();

   VmodlVersion getVersion();

   VmodlContext getVmodlContext();

   HttpClientConfiguration getConfiguration();

   void shutdown();

   final class Factory {
      private Factory() {
      }

      public static Client createClient(URI uri, Class<?> version, HttpClientConfiguration configuration) {
         return createClient(uri, version, VmodlContext.getContext(), configuration);
      }

      public static Client createClient(URI uri, Class<?> version, VmodlContext context,
            HttpClientConfiguration configuration) {
         return new ClientImpl(uri, version, context, configuration);
      }
   }
}
