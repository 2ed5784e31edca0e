/*
 * A fair, reentrant, exclusive lock that offers a blocking API (tryLock and unlock) and an
 * asynchronous one (asyncLock). Each candidate swaps a fresh CompletableFuture into lastFutureRef
 * and waits on the future it displaced, which forms a FIFO chain; releasing completes the holder's
 * future and lets exactly the next link proceed. A candidate that gives up either unlinks itself
 * by compare-and-set or completes its future with a ParentTimeoutException carrying its own
 * parent, so its successor rewires to wait on that parent instead. Reentrancy is counted per
 * thread in localLockInfo. The owner and waitingCandidates fields only feed log messages and the
 * timeout path's wait.
 */
package com.vmware.hms.util;

import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.jvsl.util.Exceptions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lock behavior provided by this class is different from java.util.concurrent.locks.ReentrantLock in two ways:
 * 1) it supports non blocking API in addition to blocking API.
 * 2) it implements fair-lock policy making all "candidate owners" wait at least the same amount of time (typically
 *    more due to time needed to allow for previous owners to complete their work) before any "candidate owners"
 *    could obtain access to an "owned" resource protected by the lock unlike in ReentrantLock implementation that
 *    only acts fairly when there is an implicit queue of waiting threads.
 */
public class HmsAsyncLock {
   /** Keeps track of an owner of an exclusive lock. */
   static final class Owner {
      /**
       * Prefixed with the creating thread's id: thread 42 with ownerId "req" gives "42:req", so
       * equal ownerIds from different threads stay distinguishable in logs.
       */
      protected final String id;
      protected final long threadId;
      protected final long startedAt;

      Owner(String id) {
         // Records the constructing thread. For asyncLock this is the submitting thread, not the
         // executor thread that later runs the work.
         this.threadId = Thread.currentThread().getId();
         this.id = threadId + ":" + id;
         this.startedAt = System.currentTimeMillis();
      }

      public long getStartedAt() {
         return startedAt;
      }

      public long getThreadId() {
         return threadId;
      }

      @Override
      public String toString() {
         // Elapsed time is computed at each toString call, so a log line shows the time since the
         // candidate was created, covering both waiting and holding.
         long elapsed = System.currentTimeMillis() - startedAt;
         return "(Owner: " + id + ", elapsed: " + elapsed + " milliseconds)";
      }
   }

   /** Keeps per thread lockCount and computing future for the lock to complete to ensure fair handoff. */
   static final class LockInfo {
      /**
       * Completed when the hold count drops back to zero; that completion is what releases the
       * candidate chained behind this one.
       */
      final CompletableFuture<Void> ownerFuture;
      /**
       * Starts at 1 because a LockInfo is only created on first acquisition.
       */
      int lockCount = 1;

      LockInfo(CompletableFuture<Void> ownerFuture) {
         this.ownerFuture = ownerFuture;
      }
   }

   private static class ParentTimeoutException extends RuntimeException {
      /**
       * The parent of the candidate that gave up; the successor waits on this future instead.
       */
      final CompletableFuture<Void> grandparentFuture;

      private ParentTimeoutException(CompletableFuture<Void> grandparentFuture) {
         // Created without a stack trace and without suppression, because it only serves as a
         // signal passed through futures.
         super("", null, false, false);
         this.grandparentFuture = grandparentFuture;
      }
   }
   private static final Logger log = LoggerFactory.getLogger("hms");
   /**
    * Number of caller frames reported in the unlock error message.
    */
   private static final int CALLER_ID_STACK_ELEMENT_COUNT = 2;
   /**
    * Frames from this class and from LocksManager are skipped, so the reported caller is the code
    * outside the locking layer.
    */
   private static final String [] EXCLUDE_FRAMES =
      new String [] { HmsAsyncLock.class.getName(),
                        "com.vmware.hms.db.LocksManager" };

   /**
    * Each wrapper wraps the result of the previous one, so the last entry ends up outermost and
    * runs first.
    */
   private static final RunnableWrapper[] RUNNABLE_WRAPPERS =
      new RunnableWrapper[] {
         new LoggerOpIdConfigurator(new Log4jThreadConfigurator()),
         new TlsPreservingWrapper() // Always last
      };

   /**
    * Per thread, so reentrancy works only on the thread that acquired the lock.
    */
   private final ThreadLocal<LockInfo> localLockInfo = new ThreadLocal<>();
   /**
    * Starts out completed, so the very first candidate acquires the lock without waiting.
    */
   private final AtomicReference<CompletableFuture<Void>> lastFutureRef =
      new AtomicReference<>(CompletableFuture.completedFuture(null)); // Implicit FIFO queue to ensure blocking waits for one owner at a time.
   private final List<Owner> waitingCandidates = new CopyOnWriteArrayList<>(); // Candidates waiting for the lock.
   private volatile Owner owner = null;


   /**
    * Attempts to acquire the lock with the specified owner, waiting up to the specified wait time if necessary for the
    * lock to become available.
    *
    * @param ownerId describes the identity of the locker.
    * @param timeout how long to wait before giving up, in units of unit.
    * @param unit a TimeUnit determining how to interpret the timeout parameter.
    *
    * @return true if the lock was acquired and false, otherwise.
    */
   public boolean tryLock(String ownerId, long timeout, TimeUnit unit) {
      // Built before the reentrancy check, so it also labels the re-entry log line.
      Owner candidate = new Owner(ownerId);
      LockInfo lockInfo = localLockInfo.get();

      // Re-entry neither queues nor waits, and it ignores the timeout.
      if (lockInfo != null) {
         lockInfo.lockCount++;
         log.info("{} re-enters the lock for {} time.", candidate, lockInfo.lockCount);
         return true;
      }

      log.debug("{} is waiting to acquire lock. Sleeping for: {} {}", candidate, timeout, unit);
      waitingCandidates.add(candidate);

      // Add a new "barrier" to be removed on completion of this call.
      CompletableFuture<Void> future = new CompletableFuture();
      // The atomic swap gives every concurrent caller a distinct parent. If A, B and C arrive in
      // that order, A waits on the initial completed future, B waits on A's future, and C waits on
      // B's.
      CompletableFuture<Void> lastFuture = this.lastFutureRef.getAndSet(future);

      // The timeout is converted to milliseconds, so anything under one millisecond truncates to
      // 0.
      return tryLockInternal(candidate, future, lastFuture, unit.toMillis(timeout));
   }

   private boolean tryLockInternal(Owner candidate,
                                   CompletableFuture<Void> future,
                                   CompletableFuture<Void> parentFuture,
                                   long timeoutMillis) {
      // Loops only when the awaited parent itself gave up, in order to retry on that parent's
      // parent.
      for (; ; ) {
         // Taken at the start of each pass, so time already spent waiting is deducted if the loop
         // repeats.
         long nowMillis = System.currentTimeMillis();

         try {
            // Wait for the previous candidate to release the lock or give up.
            parentFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
         }
         catch (InterruptedException ie) {
            log.warn("{} was interrupted while waiting for the lock", candidate);
            Thread.currentThread().interrupt();
            waitingCandidates.remove(candidate);
            // If this future is still the tail, the parent is put back as though this candidate
            // never queued. Otherwise a successor already waits on this future, and completing it
            // with ParentTimeoutException redirects that successor to this candidate's parent.
            if (!lastFutureRef.compareAndSet(future, parentFuture)) { // Complete now so that the next candidate waits on our parent.
               future.completeExceptionally(new ParentTimeoutException(parentFuture));
            }
            return false;
         }
         catch (TimeoutException e) {
            waitingCandidates.remove(candidate);

            if (!lastFutureRef.compareAndSet(future, parentFuture)) {  // Complete now so that the next candidate waits on our parent.
               future.completeExceptionally(new ParentTimeoutException(parentFuture));
            }

            // Wait until the current owner is visible, unless the lock is already free.
            Owner currentOwner;
            // The owner is null in the gap between one holder's release and the next holder's
            // assignment. Yielding until an owner is visible, or the tail is complete (nobody
            // holding or waiting), lets the warning name the holder.
            while ((currentOwner = owner) == null && !lastFutureRef.get().isDone()) {
               Thread.yield();
            }

            log.warn("\nTimeout for candidate: " + candidate +
                     "\nThe current owner is: " + currentOwner +
                     "\nAdditional candidates waiting on the same lock: " + waitingCandidates);

            return false;
         }
         catch (ExecutionException ee) {
            // The ParentTimeoutException may arrive wrapped, so the root cause is examined.
            Throwable cause = getCause(ee);

            if (cause instanceof ParentTimeoutException) {
               // If we timed-out, redo the wait on the next future to "synch-up" with
               // "owner thread(s)" that are over time-limit.
               ParentTimeoutException pte = (ParentTimeoutException) cause;
               // With a 1000 ms timeout and a parent that gives up after 300 ms, the wait restarts
               // on the grandparent with 700 ms left.
               parentFuture = pte.grandparentFuture;
               long waited = (System.currentTimeMillis() - nowMillis);
               timeoutMillis -= waited;
               continue; // Recompute a fair timeout with time spent in previous wait.
            }
            else {
               // Any other failure is only logged, and the candidate still takes the lock, so one
               // failed link does not stall the chain.
               log.error("Previous owner failed to release lock cleanly.", cause);
            }
         }
         break;
      }

      waitingCandidates.remove(candidate);
      log.info("{} obtains the lock", candidate);
      // The future stored here is the one that unlock completes to hand the lock to the successor.
      localLockInfo.set(new LockInfo(future));
      this.owner = candidate;
      return true;
   }

   /**
    * Attempts to release this lock
    */
   public void unlock() {
      // Only a thread that holds a LockInfo can release; any other caller gets
      // IllegalMonitorStateException.
      LockInfo li = localLockInfo.get();

      if (li == null) {
         log.error("Caller {} tried to unlock lock held by {}.", getCallerId(), this.owner);
         throw new IllegalMonitorStateException();
      }

      // After two acquisitions, the first unlock leaves a count of 1 and only the second one
      // releases.
      if (--li.lockCount == 0) {
         log.info("{} releases the lock.", owner);
         localLockInfo.remove();
         // The owner is cleared before the future completes. Completing first could let the next
         // holder set owner, which this line would then overwrite with null.
         this.owner = null;
         li.ownerFuture.complete(null);
      }
   }

   /**
    * Runs the runnable asynchronously with the exclusive lock held.
    *
    * @param ownerId with the lock (needs to be unique for threads even for the same request: ie, threadNum)
    * @param runnable to execute with the lock
    * @param executor to use for executing the runnable
    */
   public void asyncLock(String ownerId, Runnable runnable, Executor executor) {
      // Never blocks: the call returns as soon as the candidate is queued.
      Validate.notNull(runnable, "runnable");
      Validate.notNull(executor, "executor");

      for (RunnableWrapper runnableWrapper : RUNNABLE_WRAPPERS) {
         runnable = runnableWrapper.wrapRunnable(runnable);
      }

      final Runnable wrappedRunnable = runnable;
      // Always queues a new link, even when the calling thread already holds the lock; the work
      // then runs only after that hold is released.
      final Owner candidate = new Owner(ownerId);

      log.debug("{} is waiting to async acquire lock", candidate);
      waitingCandidates.add(candidate);

      // Add a new "barrier" to be removed on the lastFuture completion.
      final CompletableFuture<Void> future = new CompletableFuture();
      final CompletableFuture<Void> lastFuture = this.lastFutureRef.getAndSet(future);

      asyncLockInternal(candidate, future, lastFuture, wrappedRunnable, executor);
   }

   private void asyncLockInternal(Owner candidate,
                                  CompletableFuture<Void> future,
                                  CompletableFuture<Void> parentFuture,
                                  Runnable runnable,
                                  Executor executor) {
      // The callback runs on whichever thread completes the parent, or immediately on this thread
      // if the parent is already done.
      parentFuture.whenComplete((result, ex) -> {
         if (ex != null) {
            Throwable cause = getCause(ex);

            if (cause instanceof ParentTimeoutException) {
               // If we timed-out, redo the wait on the next future to "synch-up" with
               // "owner thread(s)" that are over time-limit.
               ParentTimeoutException pte = (ParentTimeoutException) cause;
               // Re-registers on the grandparent. The asynchronous path has no timeout, so it
               // simply keeps following the chain.
               asyncLockInternal(candidate, future, pte.grandparentFuture, runnable, executor);
               return;
            }
            else {
               log.error("Previous owner failed to release lock cleanly.", ex);
            }
         }

         log.info("{} obtains the lock. Scheduling task on executor.", candidate);
         waitingCandidates.remove(candidate);
         // The owner is set on the completing thread before the executor runs the task.
         this.owner = candidate;

         try {
            executor.execute(() -> {
               log.debug("{} holds the lock. Executing runnable.", candidate);
               // The LockInfo is installed on the executor thread, so the runnable can re-enter
               // with tryLock and unlock there.
               localLockInfo.set(new LockInfo(future));
               try {
                  runnable.run();
               }
               finally {
                  try {
                     // Drops the count of 1 set above. If the runnable left extra acquisitions,
                     // the count stays positive, and the future is forced complete below so
                     // successors are not stuck.
                     unlock();
                     if (!future.isDone()) {
                        // In case the future was not released correctly, release it.
                        log.warn("'acquire' > 'release' calls in runnable for {}", candidate);
                        localLockInfo.remove();
                        this.owner = null;
                        future.complete(null);
                     }
                  }
                  catch (IllegalMonitorStateException imse) {
                     // The runnable released more times than it acquired, so the LockInfo is
                     // already gone and the future is already complete.
                     log.warn("'release' > 'acquire' calls in runnable for {}", candidate);
                  }
               }
            });
         } catch (Throwable t) {
            log.error("Failed to submit runnable for {}", candidate, t);
            // If the executor refuses the task, the future completes exceptionally; successors log
            // the failure and take the lock anyway.
            future.completeExceptionally(t);
         }
      });
   }

   /**
    * Returns the deepest cause, for example a ParentTimeoutException wrapped in a
    * CompletionException inside an ExecutionException; if causes loop, it stops at the last
    * exception not seen before.
    */
   private Throwable getCause(Throwable throwable) {
      // Walks to the root cause, guarding against cause cycles.
      Throwable result = throwable;
      Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());

      while (throwable != null && seen.add(throwable)) {
         result = throwable;
         throwable = throwable.getCause();
      }
      return result;
   }

   /**
    * Returns 0 when the current thread does not hold the lock.
    */
   public int getLockHoldCount() {
      LockInfo lockInfo = localLockInfo.get();
      return lockInfo == null ? 0 : lockInfo.lockCount;
   }

   private String getCallerId() {
      StringBuilder callerId = new StringBuilder();

      // Joins file:line:method for up to two caller frames, separated by commas.
      for (StackTraceElement caller : Exceptions.getCallerElements(CALLER_ID_STACK_ELEMENT_COUNT, EXCLUDE_FRAMES)) {
         if (callerId.length() != 0) {
            callerId.append(',');
         }
         callerId.append(caller.getFileName()).append(":").append(caller.getLineNumber()).append(":").append(caller.getMethodName());

      }
      return callerId.toString();
   }
}
