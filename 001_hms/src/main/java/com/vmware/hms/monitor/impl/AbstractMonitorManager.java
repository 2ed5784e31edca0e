/*
 * Keeps a concurrent map of monitors keyed by K, creating them through newMonitor, initializing
 * them on add and destroying them on remove. On HttpServiceStartedEvent, startMonitoring runs on
 * the given executor and then completes started. destroy cancels started and tears down every
 * cached monitor. Because destroy can race with start or add, both of those paths check afterwards
 * and tear down again if destroy already happened.
 */
package com.vmware.hms.monitor.impl;

import com.vmware.hms.HttpServiceStartedEvent;
import com.vmware.hms.fault.FaultFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public abstract class AbstractMonitorManager<M extends AbstractMonitoringBean, K> implements
      ApplicationListener<ApplicationEvent>, DisposableBean {
   /**
    * Concurrent map, so adds and removes from different threads need no lock; it holds at most one
    * monitor per key.
    */
   private final Map<K, M> monitorCache;
   private final AtomicBoolean destroyed = new AtomicBoolean(false);
   /**
    * Completed after startMonitoring or cancelled by destroy; whichever comes first decides
    * whether the start task has lost a race with destroy.
    */
   private final CompletableFuture<Void> started = new CompletableFuture<>();
   private final Executor executor;
   protected final Logger log;

   protected AbstractMonitorManager(Logger log, Executor executor) {
      this.monitorCache = new ConcurrentHashMap<>();
      this.executor = executor;
      this.log = log;
   }

   protected abstract M newMonitor(K keyAndRef);

   @Override
   public void onApplicationEvent(ApplicationEvent event) {
      if (event instanceof HttpServiceStartedEvent) {
         executor.execute(() -> {
            if (started.isCancelled()) {
               log.error("Starting monitoring for bean: {} is cancelled", this);
               return;
            }
            try {
               startMonitoring();
            } catch (Exception e) {
               log.error("Error starting monitoring for bean: {}", this, e);
            } finally {
               // complete returns false when destroy has already cancelled started, so monitors
               // added during the start are stopped again.
               if (!started.complete(null)) {
                  stopMonitoring();
               }
            }
         });
      }
   }

   public void destroy() throws Exception {
      // getAndSet lets only the first caller proceed.
      if (destroyed.getAndSet(true)) {
         return; // don't destroy multiple times
      }

      // Cancelling before stopping means a start still in progress will see complete fail and will
      // stop its own monitors.
      started.cancel(false);
      stopMonitoring();
   }

   protected void stopMonitoring() {
      // Copies the keys first, so removeMonitor can change the map during the loop.
      List<K> allKeys = new ArrayList<>(monitorCache.keySet());
      for (final K key: allKeys) {
         removeMonitor(key);
      }
   }

   /**
    * Override if needed.
    */
   protected void startMonitoring() throws Exception {
   }

   public void addMonitor(K key) {
      if (destroyed.get()) {
         throw new IllegalStateException(this + " bean is destroyed.");
      }

      // A concurrent call to destroy() could happen from a different thread,
      // so the monitor is destroyed again right after init if that occurred
      M monitor = newMonitor(key);
      M current = null;
      // putIfAbsent makes sure only one caller per key runs init; for a duplicate key the new
      // monitor is dropped without init or destroy, and only an error is logged.
      if ((current = monitorCache.putIfAbsent(key, monitor)) == null) {
         // The item was only put into the map if there's no mapping under the same key
         try {
            monitor.init();
            if (destroyed.get()) {
               // there was a concurrent "destroy" call and the monitor might have been removed
               // from the cache, so call remove just in case
               monitor.destroy();
               throw new IllegalStateException(this + " bean is destroyed.");
            }
         } catch (Exception exc) {
            log.error("Failed to init monitor {}", monitor, exc);
            // The two-argument remove deletes the entry only if it still maps to this monitor. The
            // exception, including the bean-destroyed one thrown above, is rethrown wrapped as an
            // HMS runtime fault.
            monitorCache.remove(key, monitor);
            throw FaultFactory.newHmsRuntimeFault(exc.getMessage(), exc);
         }
      } else {
         log.error("A monitor for key " + key + " already exists." +
               " Existing monitor with token " + current.getSubscriptionToken() +
               " is already added for this key.");
      }
   }

   /**
    * Removes and destroys in one step; a missing key is only traced and destroy errors are only
    * logged, so callers such as stopMonitoring never see an exception.
    */
   public void removeMonitor(K keyAndRef) {
      try {
         M monitor = monitorCache.remove(keyAndRef);
         if (monitor == null) {
            log.trace("No monitor for key " + keyAndRef + " found, nothing to do.");
         } else {
            try {
               monitor.destroy();
            } catch (Exception exc) {
               log.error("Failed to destroy monitor {}", monitor, exc);
            }
         }
      } catch (Exception e) {
         log.warn("Cannot stop  monitoring bean with key " + keyAndRef, e);
      }
   }
}
