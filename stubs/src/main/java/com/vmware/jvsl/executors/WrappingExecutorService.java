/* Stand-in for the executor library's wrapping executor: every runnable and callable submitted is
 * passed through the given wrappers in array order, each wrapping the result of the one before
 * (so the last wrapper is outermost and runs first) and then run on the backing
 * executor. Shutdown and termination are those of the backing executor. */
package com.vmware.jvsl.executors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class WrappingExecutorService extends AbstractExecutorService {

   private final ExecutorService backing;
   private final RunnableWrapper[] runnableWrappers;
   private final CallableWrapper[] callableWrappers;

   public WrappingExecutorService(ExecutorService backing, RunnableWrapper[] runnableWrappers,
         CallableWrapper[] callableWrappers) {
      this.backing = backing;
      this.runnableWrappers = runnableWrappers == null ? new RunnableWrapper[0] : runnableWrappers.clone();
      this.callableWrappers = callableWrappers == null ? new CallableWrapper[0] : callableWrappers.clone();
   }

   static Runnable wrap(RunnableWrapper[] wrappers, Runnable task) {
      Runnable r = task;
      for (RunnableWrapper w : wrappers) {
         r = w.wrapRunnable(r);
      }
      return r;
   }

   static <T> Callable<T> wrap(CallableWrapper[] wrappers, Callable<T> task) {
      Callable<T> c = task;
      for (CallableWrapper w : wrappers) {
         c = w.wrapCallable(c);
      }
      return c;
   }

   protected Runnable wrapRunnable(Runnable task) {
      return wrap(runnableWrappers, task);
   }

   protected <T> Callable<T> wrapCallable(Callable<T> task) {
      return wrap(callableWrappers, task);
   }

   /** The runnable as this executor would run it: passed through its runnable wrappers. */
   public Runnable decorateRunnable(Runnable task) {
      return wrapRunnable(task);
   }

   protected <T> List<Callable<T>> wrapCallables(Collection<? extends Callable<T>> tasks) {
      final List<Callable<T>> result = new ArrayList<>(tasks.size());
      for (Callable<T> c : tasks) {
         result.add(wrapCallable(c));
      }
      return result;
   }

   @Override
   public void execute(Runnable command) {
      backing.execute(wrapRunnable(command));
   }

   @Override
   public <T> java.util.concurrent.Future<T> submit(Callable<T> task) {
      return backing.submit(wrapCallable(task));
   }

   @Override
   public java.util.concurrent.Future<?> submit(Runnable task) {
      return backing.submit(wrapRunnable(task));
   }

   @Override
   public <T> java.util.concurrent.Future<T> submit(Runnable task, T result) {
      return backing.submit(wrapRunnable(task), result);
   }

   @Override
   public <T> List<java.util.concurrent.Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
         throws InterruptedException {
      return backing.invokeAll(wrapCallables(tasks));
   }

   @Override
   public <T> List<java.util.concurrent.Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
         long timeout, TimeUnit unit) throws InterruptedException {
      return backing.invokeAll(wrapCallables(tasks), timeout, unit);
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
         throws InterruptedException, java.util.concurrent.ExecutionException {
      return backing.invokeAny(wrapCallables(tasks));
   }

   @Override
   public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
         throws InterruptedException, java.util.concurrent.ExecutionException,
         java.util.concurrent.TimeoutException {
      return backing.invokeAny(wrapCallables(tasks), timeout, unit);
   }

   @Override
   public void shutdown() {
      backing.shutdown();
   }

   @Override
   public List<Runnable> shutdownNow() {
      return backing.shutdownNow();
   }

   @Override
   public boolean isShutdown() {
      return backing.isShutdown();
   }

   @Override
   public boolean isTerminated() {
      return backing.isTerminated();
   }

   @Override
   public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      return backing.awaitTermination(timeout, unit);
   }
}
