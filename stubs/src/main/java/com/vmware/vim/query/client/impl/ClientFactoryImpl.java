/* Stand-in for the inventory (query) service client factory over the remote-call runtime: calls are
 * signed with the token given at login (through the client's request context provider), and the
 * authentication strategy logs the client in once it is created. */
package com.vmware.vim.query.client.impl;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.dataservice.version.version1;
import com.vmware.vim.query.client.AuthenticationManager;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public class ClientFactoryImpl implements ClientFactory {
   /** Id under which the service serves its tag manager. */
   public static final String TAG_MANAGER_ID = "TagManager";

   @Override
   public Client createClient(URI serviceUri, Configuration configuration) {
      final AtomicReference<RequestContext> signed = new AtomicReference<>();
      configuration.getClientConfig().setRequestContextProvider(signed::get);
      Class<?> version = configuration.getVersion() != null ? configuration.getVersion() : version1.class;
      final com.vmware.vim.vmomi.client.Client vmomiClient =
            com.vmware.vim.vmomi.client.Client.Factory.createClient(serviceUri, version, configuration.getClientConfig());
      Client client = new Client() {
         @Override
         public AuthenticationManager getAuthenticationManager() {
            return (token, key) -> {
               RequestContextImpl ctx = new RequestContextImpl();
               ctx.setSignInfo(new SignInfoImpl(key, token));
               signed.set(ctx);
            };
         }

         @Override
         public TagManager getTagManager() {
            return vmomiClient.createStub(TagManager.class, new MoRef(TagManager.class, TAG_MANAGER_ID));
         }

         @Override
         public com.vmware.vim.vmomi.client.Client getVmomiClient() {
            return vmomiClient;
         }

         @Override
         public void close() {
            vmomiClient.shutdown();
         }
      };
      if (configuration.getAuthenticationStrategy() != null) {
         configuration.getAuthenticationStrategy().login(client);
      }
      return client;
   }
}
