/* Stand-in for the session library's view of a server: one logged-in connection through which stubs
 * of the server's managed objects are made. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;

public interface ServerView<C extends ConnectionContext> {

   C getConnectionContext();

   void start() throws InterruptedException, ExecutionException;

   void stop() throws InterruptedException, ExecutionException;

   /**
    * A stub of the managed object {@code ref} whose calls go through this view's connection of the
    * moment: after a reconnect, through a stub of the new client with the request context set before
    * (while none is made, through the last one's).
    */
   @SuppressWarnings("unchecked")
   default <T> T createStub(Class<T> type, ManagedObjectReference ref) {
      C ctx = getConnectionContext();
      if (ctx == null) {
         throw new IllegalStateException("Not connected");
      }
      final Object[] current = { ctx.getVmomiClient(), ctx.getVmomiClient().createStub(type, ref) };
      return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Stub.class },
            (proxy, method, args) -> {
               if (method.getDeclaringClass() == Object.class && !method.getName().equals("toString")) {
                  return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
               }
               Object stub;
               synchronized (current) {
                  C now = getConnectionContext();
                  if (now != null && current[0] != now.getVmomiClient()) {
                     Object renewed = now.getVmomiClient().createStub(type, ref);
                     ((Stub) renewed)._setRequestContext(((Stub) current[1])._getRequestContext());
                     current[0] = now.getVmomiClient();
                     current[1] = renewed;
                  }
                  stub = current[1];
               }
               try {
                  return method.invoke(stub, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            });
   }
}
