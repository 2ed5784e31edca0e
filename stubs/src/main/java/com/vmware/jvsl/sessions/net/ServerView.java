/* Stand-in for the session library's view of a server: one logged-in connection through which stubs
 * of the server's managed objects are made. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.ExecutionException;

public interface ServerView<C extends ConnectionContext> {

   C getConnectionContext();

   void start() throws InterruptedException, ExecutionException;

   void stop() throws InterruptedException, ExecutionException;

   /** A stub of the managed object {@code ref} bound to this view's current connection. */
   @SuppressWarnings("unchecked")
   default <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      C ctx = getConnectionContext();
      if (ctx == null) {
         throw new IllegalStateException("Not connected");
      }
      return (T) ctx.getVmomiClient().createStub(type, ref);
   }
}
