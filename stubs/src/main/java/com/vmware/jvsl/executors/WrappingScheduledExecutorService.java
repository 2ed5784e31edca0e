/* Stand-in for the executor library's wrapping scheduler: like WrappingExecutorService, for
 * immediate, delayed and periodic tasks on a backing scheduler. */
package com.vmware.jvsl.executors;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WrappingScheduledExecutorService extends WrappingExecutorService implements ScheduledExecutorService {

   private final ScheduledExecutorService backing;

   public WrappingScheduledExecutorService(ScheduledExecutorService backing, RunnableWrapper[] runnableWrappers,
         CallableWrapper[] callableWrappers) {
      super(backing, runnableWrappers, callableWrappers);
      this.backing = backing;
   }

   @Override
   public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
      return backing.schedule(wrapRunnable(command), delay, unit);
   }

   @Override
   public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
      return backing.schedule(wrapCallable(callable), delay, unit);
   }

   @Override
   public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
      return backing.scheduleAtFixedRate(wrapRunnable(command), initialDelay, period, unit);
   }

   @Override
   public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
      return backing.scheduleWithFixedDelay(wrapRunnable(command), initialDelay, delay, unit);
   }
}
