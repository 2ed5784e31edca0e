/* Stand-in for the session library's base connection handler: picks the API version, builds the context
 * through createContext, and closes the client on disconnect. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.sessions.net.ConnectionContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.concurrent.ExecutionException;

public abstract class AbstractConnectionHandler<C extends ConnectionContext> implements ConnectionHandler<C> {

   protected abstract C createContext(SoapStubAdapterFactory stubAdapterFactory);

   /** By default the factory's own version. */
   protected VmodlVersion determineVmodlVersion(SoapStubAdapterFactory stubAdapterFactory) {
      return stubAdapterFactory.getVersion();
   }

   @Override
   public C connect(SoapStubAdapterFactory stubAdapterFactory)
         throws InterruptedException, ExecutionException {
      return createContext(stubAdapterFactory);
   }

   @Override
   public void doCleanup(C ctx) throws InterruptedException, ExecutionException {
   }

   @Override
   public void disconnect(C ctx) {
      if (ctx != null && ctx.getVmomiClient() != null) {
         ctx.getVmomiClient().shutdown();
      }
   }
}
