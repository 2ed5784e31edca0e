/* Stand-in for the remote-call runtime's blocking future: get() waits until set or setException
 * was called; a fault comes back as the cause of an ExecutionException. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch done = new CountDownLatch(1);
   private volatile T result;
   private volatile Exception fault;
   private volatile boolean cancelled;

   @Override
   public void set(T result) {
      if (done.getCount() == 0) {
         return;
      }
      this.result = result;
      done.countDown();
   }

   @Override
   public void set() {
      set(null);
   }

   @Override
   public void setException(Exception fault) {
      if (done.getCount() == 0) {
         return;
      }
      this.fault = fault;
      done.countDown();
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      if (done.getCount() == 0) {
         return false;
      }
      cancelled = true;
      done.countDown();
      return true;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done.getCount() == 0;
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      return report();
   }

   @Override
   public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      if (!done.await(timeout, unit)) {
         throw new TimeoutException();
      }
      return report();
   }

   private T report() throws ExecutionException {
      if (cancelled) {
         throw new java.util.concurrent.CancellationException();
      }
      if (fault != null) {
         throw new ExecutionException(fault.getMessage(), fault);
      }
      return result;
   }
}
