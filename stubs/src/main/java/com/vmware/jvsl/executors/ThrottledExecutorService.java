/* Stand-in for the executor library's throttled executor: runs tasks on a shared pool, but at most
 * maxConcurrency of them at once; the rest wait in this executor's own queue, in order. */
package com.vmware.jvsl.executors;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class ThrottledExecutorService extends AbstractExecutorService {

   private final int maxConcurrency;
   private final Executor pool;
   private final Queue<Runnable> waiting = new ArrayDeque<>();
   private int running;
   private boolean shutdown;

   public ThrottledExecutorService(int maxConcurrency, Executor pool) {
      if (maxConcurrency <= 0) {
         throw new IllegalArgumentException("maxConcurrency must be positive");
      }
      this.maxConcurrency = maxConcurrency;
      this.pool = pool;
   }

   /**
    * Unlike Executor's contract, a null command gets no up-front NullPointerException: when
    * queued, ArrayDeque.add throws; when dispatched, it fails later inside the pool.
    */
   @Override
   public void execute(Runnable command) {
      synchronized (this) {
         if (shutdown) {
            throw new RejectedExecutionException("Executor is shut down");
         }
         if (running >= maxConcurrency) {
            waiting.add(command);
            return;
         }
         running++;
      }
      dispatch(command);
   }

   private void dispatch(final Runnable command) {
      try {
         pool.execute(() -> {
            try {
               command.run();
            } finally {
               taskDone();
            }
         });
      } catch (RuntimeException e) {
         taskDone();
         throw e;
      }
   }

   private void taskDone() {
      final Runnable next;
      synchronized (this) {
         next = waiting.poll();
         if (next == null) {
            running--;
            notifyAll();
            return;
         }
      }
      dispatch(next);
   }

   @Override
   public synchronized void shutdown() {
      shutdown = true;
      notifyAll();
   }

   /**
    * Unlike ExecutorService's contract, running tasks get no stop attempt such as an interrupt;
    * only the queued ones are drained and returned.
    */
   @Override
   public synchronized List<Runnable> shutdownNow() {
      shutdown = true;
      final List<Runnable> pending = new ArrayList<>(waiting);
      waiting.clear();
      notifyAll();
      return pending;
   }

   @Override
   public synchronized boolean isShutdown() {
      return shutdown;
   }

   @Override
   public synchronized boolean isTerminated() {
      return shutdown && running == 0 && waiting.isEmpty();
   }

   @Override
   public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      while (!isTerminated()) {
         long left = deadline - System.nanoTime();
         if (left <= 0) {
            return false;
         }
         TimeUnit.NANOSECONDS.timedWait(this, left);
      }
      return true;
   }
}
