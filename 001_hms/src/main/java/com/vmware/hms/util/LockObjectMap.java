/*
 * Hands out one shared lock object per string id, so callers using the same id synchronize on the
 * same HmsAsyncLock or ReentrantReadWriteLock. Map entries hold locks only through weak
 * references, so a lock nobody holds can be garbage collected. A static daemon thread then drains
 * the shared reference queue and deletes the stale entry, and getObject also discards any stale
 * entries it meets.
 */
package com.vmware.hms.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clients must only use the lock, never their corresponding id in a monitor,
 * because this map could end up abandoning the lock,
 * effectively preventing other clients from acquiring it here.
 */
public class LockObjectMap {

   private static class RefQueueTask implements Runnable {

      @Override
      public void run() {
         try {
            while(true) {
               // Blocks until the collector clears some LockRef. Each reference carries its own id
               // and map, so one thread serves both maps.
               LockRef<?> ref = (LockRef<?>) REF_QUEUE.remove();
               LOGGER.warn("Disposing lock for id {}", ref.id);
               ref.remove();
            }
         }
         catch (InterruptedException e) {
            LOGGER.error("{} interrupted.", LOCK_MAP_REF_THREAD_NAME);
            Thread.currentThread().interrupt();
         }
         catch (Exception exc) {
            LOGGER.error("{} exits with error.", LOCK_MAP_REF_THREAD_NAME, exc);
         }
      }
   }

   private static class LockRef<L> extends WeakReference<L> {

      final String id;
      final Map<String, LockRef<L>> lockRefMap;

      public LockRef(L referent, String id, Map<String, LockRef<L>> lockRefMap) {
         super(referent, REF_QUEUE);
         this.id = id;
         this.lockRefMap = lockRefMap;
      }

      void remove() {
         // Conditional removal drops the entry only if the id still maps to this exact reference,
         // so a fresh lock created meanwhile by getObject is kept.
         lockRefMap.remove(id, this);
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(LockObjectMap.class);
   private static final String LOCK_MAP_REF_THREAD_NAME = "lock-map-ref-queue-thread";

   private static final ReferenceQueue<java.lang.Object> REF_QUEUE = new ReferenceQueue<>();
   private static final Thread REF_QUEUE_THREAD =
         new Thread(new RefQueueTask(), LOCK_MAP_REF_THREAD_NAME);

   static {
      // The thread is a daemon, so it never keeps the JVM running. It starts when the class is
      // loaded.
      REF_QUEUE_THREAD.setDaemon(true);
      REF_QUEUE_THREAD.start();
   }


   private static final LockObjectMap THE_INSTANCE = new LockObjectMap();

   public static LockObjectMap instance() {
      return THE_INSTANCE;
   }

   private final Map<String, LockRef<HmsAsyncLock>> asyncLockRefById = new ConcurrentHashMap<>();
   private final Map<String, LockRef<ReadWriteLock>> readWritelockRefById = new ConcurrentHashMap<>();

   private LockObjectMap() {
   }

   public HmsAsyncLock getAsyncLock(String id) {
      return getObject(id, asyncLockRefById, HmsAsyncLock::new);
   }

   public ReadWriteLock getReadWriteLock(String id) {
      return getObject(id, readWritelockRefById, ReentrantReadWriteLock::new);
   }

   private <L> L getObject(String id, Map<String, LockRef<L>> lockRefMap, Supplier<L> lockCreator) {
      Validate.notEmpty(id, "id");
      Validate.notNull(lockRefMap, "lockRefMap");

      // Without a creator this is a pure lookup, returning null when the id is unknown or its lock
      // was collected.
      if (lockCreator == null) {
         L lock;
         LockRef<L> ref = lockRefMap.get(id);
         if (ref == null) {
            return null;
         }

         if ((lock = ref.get()) == null) {
            ref.remove();
            return null;
         }

         return lock;
      }

      // Retry while the referenced lock has already been collected
      for (;;) {
         // computeIfAbsent creates at most one lock per id at a time, but it can return an older
         // entry whose lock was already collected; that entry is removed and the loop retries.
         // Example: the lock for vm-1 is dropped and cleared before the queue thread runs, so the
         // next call finds the stale entry, removes it, and creates a new lock on the second pass.
         LockRef<L> ref =
               lockRefMap.computeIfAbsent(id, ignored -> {
                  LOGGER.info("Creating lock for id {}", id);
                  L lock = lockCreator.get();
                  return new LockRef<>(lock, id, lockRefMap);
               });

         L result = ref.get();
         if (result != null) {
            return result;
         }

         ref.remove();
      }
   }
}
