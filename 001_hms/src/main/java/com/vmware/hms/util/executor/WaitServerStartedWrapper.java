/*
 * Makes each wrapped task block until an HttpServiceStartedEvent arrives, or fail with
 * HmsBeanDestroyed if the bean is destroyed first. Both flags are volatile and are read outside
 * the lock, so once the server has started, tasks run without taking the lock. The lock object
 * exists only for wait and notify. Both the event handler and destroy() set their flag before
 * notifying, so every woken waiter sees the new state.
 */
package com.vmware.hms.util.executor;

import com.vmware.hms.HmsBeanDestroyed;
import com.vmware.hms.HmsRuntimeException;
import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.jvsl.executors.ExecutableWrapper;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;

/**
 * Wait until the server is started before executing the operation <br>
 *
 */
public class WaitServerStartedWrapper implements ExecutableWrapper, ApplicationListener<HttpServiceStartedEvent>, DisposableBean {

   private volatile boolean serverStarted = false;
   private volatile boolean destroyed = false;

   /**
    * Monitor used only for wait and notifyAll; the flags themselves are not guarded by it.
    */
   private Object lock = new Object();

   @Override
   public void onApplicationEvent(HttpServiceStartedEvent event) {
      serverStarted = true;
      synchronized (lock) {
         lock.notifyAll();
      }
   }

   @Override
   public void destroy() throws Exception {
      destroyed = true;
      synchronized (lock) {
         lock.notifyAll();
      }
   }


   private void waitServerStart() throws InterruptedException {
      while (!serverStarted && !destroyed) {
         synchronized (lock) {
            // Rechecks under the lock so that a notify sent between the outer check and wait() is
            // not missed. The outer loop also absorbs spurious wakeups.
            if (!serverStarted && !destroyed) {
               lock.wait();
            }
         }
      }
      // Destruction wins: if both flags are set, the task is refused even though the server has
      // started.
      if (destroyed) {
         throw new HmsBeanDestroyed();
      }
   }

   @Override
   public <T> Callable<T> wrapCallable(final Callable<T> callable) {
      return new Callable<T>() {
         @Override
         public T call() throws Exception {
            // InterruptedException from waiting propagates directly, because Callable.call may
            // throw checked exceptions.
            waitServerStart();
            return callable.call();
         }
      };
   }

   @Override
   public Runnable wrapRunnable(final Runnable runnable) {
      return new Runnable() {
         @Override
         public void run() {
            try {
               waitServerStart();
            } catch (InterruptedException e) {
               // Runnable.run cannot throw checked exceptions, so an interrupted wait is rethrown
               // as HmsRuntimeException and the task does not run.
               throw new HmsRuntimeException(e);
            }
            runnable.run();
         }
      };
   }

}
