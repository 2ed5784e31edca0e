/*
 * Stand-in for the helper library's blocking future: completed once with a value or an exception,
 * get() blocks until then and rethrows a failure wrapped in an ExecutionException.
 */
package com.vmware.jvsl.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingFuture<T> implements Future<T> {

   private final CountDownLatch done = new CountDownLatch(1);
   private volatile T result;
   private volatile Exception fault;
   private volatile boolean cancelled;

   public BlockingFuture() {
   }

   public void set(T value) {
      synchronized (done) {
         if (isDone()) {
            return;
         }
         result = value;
         done.countDown();
      }
   }

   public void set() {
      set(null);
   }

   public void setException(Exception exception) {
      synchronized (done) {
         if (isDone()) {
            return;
         }
         fault = exception;
         done.countDown();
      }
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      synchronized (done) {
         if (isDone()) {
            return false;
         }
         cancelled = true;
         done.countDown();
         return true;
      }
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
         throw new CancellationException();
      }
      if (fault != null) {
         throw new ExecutionException(fault);
      }
      return result;
   }
}
