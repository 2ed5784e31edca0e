/* Stand-in for the session library's provider of the request context of outgoing calls: the context
 * already stored for the current thread (ThreadLocalStorage), if any. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.core.RequestContext;

import java.util.function.Supplier;

public class ExistingRequestContextProviderImpl implements Supplier<RequestContext>,
      com.vmware.vim.vmomi.client.common.RequestContextProvider {

   @Override
   public RequestContext getRequestContext() {
      return ThreadLocalStorage.getRequestContext();
   }

   @Override
   public RequestContext get() {
      return getRequestContext();
   }
}
