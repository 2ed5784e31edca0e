/* Stand-in for the session library's executor wrapper that carries the submitting thread's
 * ThreadLocalStorage content (session, request context) over to the thread that runs the task. */
package com.vmware.jvsl.sessions.net.impl;

import com.vmware.jvsl.executors.ExecutableWrapper;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;

import java.util.concurrent.Callable;

public class TlsPreservingWrapper implements ExecutableWrapper {

   @Override
   public <T> Callable<T> wrapCallable(final Callable<T> callable) {
      final ThreadLocalStorage.Data captured = ThreadLocalStorage.getData();
      return () -> {
         ThreadLocalStorage.Data saved = ThreadLocalStorage.getData();
         ThreadLocalStorage.setData(captured);
         try {
            return callable.call();
         } finally {
            ThreadLocalStorage.setData(saved);
         }
      };
   }

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      final ThreadLocalStorage.Data captured = ThreadLocalStorage.getData();
      return () -> {
         ThreadLocalStorage.Data saved = ThreadLocalStorage.getData();
         ThreadLocalStorage.setData(captured);
         try {
            runnable.run();
         } finally {
            ThreadLocalStorage.setData(saved);
         }
      };
   }
}
