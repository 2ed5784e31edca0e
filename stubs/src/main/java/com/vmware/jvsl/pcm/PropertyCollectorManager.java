/* Stand-in for the helper library's property collector manager: many subscriptions (one property
 * filter each) over one server property collector, polled with waitForUpdatesEx on the poller
 * executor. Object updates are handed to each subscription's handler on the update executor, one
 * at a time and in order per subscription; a failed poll is reported to every handler and retried,
 * except one that did not reach the server: that is the connection's loss, which its monitors are
 * told of (and reconnected() follows), so it is only retried.
 * A manager whose server is not connected (yet, or any more) keeps its subscriptions until the
 * connection is made, then makes their filters on the new session (reconnected). */
package com.vmware.jvsl.pcm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.exception.ConnectionException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyCollectorManager {

   /** Counters of the manager. */
   public static class Stats {
      public long numberOfUpdatesReceived;
      public int numberOfSubscriptions;
   }

   static final int MAX_WAIT_SECONDS = 10;
   static final long IDLE_DELAY_MILLIS = 1000;
   static final long RETRY_DELAY_MILLIS = 5000;

   private static final class Subscription {
      final String token;
      final PropertyCollector.FilterSpec spec;
      final boolean partialUpdates;
      /** Null while the server is not connected yet. */
      ManagedObjectReference filter;
      final AsyncUpdateHandler handler;
      final Object callbackObject;
      /** Completes when the last update handed to the handler has been handled. */
      CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);

      Subscription(String token, PropertyCollector.FilterSpec spec, boolean partialUpdates, AsyncUpdateHandler handler,
            Object callbackObject) {
         this.token = token;
         this.spec = spec;
         this.partialUpdates = partialUpdates;
         this.handler = handler;
         this.callbackObject = callbackObject;
      }
   }

   private final Logger log;
   private final PropertyCollector pc;
   private final ScheduledExecutorService poller;
   private final Executor updateExecutor;
   private final Map<String, Subscription> byToken = new ConcurrentHashMap<>();
   private final Map<ManagedObjectReference, Subscription> byFilter = new ConcurrentHashMap<>();
   private volatile String version = "";
   private volatile boolean polling;
   private volatile boolean shutdown;
   /** Set while the server is not connected: filters are made once it is (reconnected). */
   private volatile boolean awaitingConnection;
   private volatile long updatesReceived;

   public PropertyCollectorManager(PropertyCollector pc, ScheduledExecutorService poller, Executor updateExecutor,
         String name) {
      this.pc = pc;
      this.poller = poller;
      this.updateExecutor = updateExecutor;
      this.log = LoggerFactory.getLogger(name != null ? name : PropertyCollectorManager.class.getName());
   }

   /** Creates a property filter for spec and returns the token naming the new subscription. */
   public String subscribe(PropertyCollector.FilterSpec spec, boolean partialUpdates, AsyncUpdateHandler handler,
         Object callbackObject) {
      if (shutdown) {
         throw new IllegalStateException("Property collector manager is shut down");
      }
      final String token = UUID.randomUUID().toString();
      // a wait pending on the poller may report the new filter before createFilter returns here:
      // dispatch looks filters up under the same lock, so it finds this one
      synchronized (byFilter) {
         final Subscription s = new Subscription(token, spec, partialUpdates, handler, callbackObject);
         if (!awaitingConnection) {
            createFilter(s);
         }
         byToken.put(token, s);
      }
      startPolling();
      return token;
   }

   private void createFilter(Subscription s) {
      try {
         s.filter = pc.createFilter(s.spec, s.partialUpdates);
      } catch (Exception e) {
         throw new IllegalStateException("Cannot create property filter: " + e.getMessage(), e);
      }
      byFilter.put(s.filter, s);
   }

   /** The server is not connected (yet, or any more): subscriptions wait for reconnected. */
   public void awaitConnection() {
      awaitingConnection = true;
   }

   /** The server is (re)connected: the filters of all subscriptions are made on its new session. */
   public void reconnected() {
      synchronized (byFilter) {
         awaitingConnection = false;
         byFilter.clear();
         version = "";
         for (Subscription s : byToken.values()) {
            createFilter(s);
         }
      }
      startPolling();
   }

   /** Ends the subscription; updates of its filter are dropped from now on. Unknown tokens are ignored. */
   public void unsubscribe(String token) {
      if (token == null) {
         return;
      }
      final Subscription s = byToken.remove(token);
      if (s != null && s.filter != null) {
         byFilter.remove(s.filter);
      }
   }

   public Stats getStats() {
      final Stats stats = new Stats();
      stats.numberOfUpdatesReceived = updatesReceived;
      stats.numberOfSubscriptions = byToken.size();
      return stats;
   }

   /** Stops polling and drops every subscription. */
   public void shutdown() {
      shutdown = true;
      byToken.clear();
      byFilter.clear();
      try {
         pc.cancelWaitForUpdates();
      } catch (Exception e) {
         log.debug("Cancelling the pending wait failed", e);
      }
   }

   private synchronized void startPolling() {
      if (!polling && !shutdown) {
         polling = true;
         poller.execute(this::poll);
      }
   }

   private void poll() {
      if (shutdown) {
         return;
      }
      if (byToken.isEmpty() || awaitingConnection) {
         schedule(IDLE_DELAY_MILLIS);
         return;
      }
      try {
         final PropertyCollector.WaitOptions options = new PropertyCollector.WaitOptions();
         options.maxWaitSeconds = MAX_WAIT_SECONDS;
         final PropertyCollector.UpdateSet updates = pc.waitForUpdatesEx(version, options);
         if (updates != null) {
            version = updates.version;
            dispatch(updates);
         }
         schedule(0);
      } catch (Exception e) {
         if (shutdown) {
            return;
         }
         if (e instanceof ConnectionException) {
            log.info("Waiting for property updates did not reach the server; retrying in {} ms: {}",
                  RETRY_DELAY_MILLIS, e.toString());
            schedule(RETRY_DELAY_MILLIS);
            return;
         }
         log.warn("Waiting for property updates failed; retrying in {} ms", RETRY_DELAY_MILLIS, e);
         for (Subscription s : byToken.values()) {
            enqueue(s, () -> s.handler.handleErrorUpdate(s.token, e, s.callbackObject));
         }
         schedule(RETRY_DELAY_MILLIS);
      }
   }

   private void schedule(long delayMillis) {
      if (!shutdown) {
         poller.schedule(this::poll, delayMillis, TimeUnit.MILLISECONDS);
      }
   }

   private void dispatch(PropertyCollector.UpdateSet updates) {
      if (updates.filterSet == null) {
         return;
      }
      for (PropertyCollector.FilterUpdate fu : updates.filterSet) {
         final Subscription s;
         synchronized (byFilter) {
            s = byFilter.get(fu.filter);
         }
         if (s == null || fu.objectSet == null) {
            continue;
         }
         for (PropertyCollector.ObjectUpdate ou : fu.objectSet) {
            updatesReceived++;
            enqueue(s, () -> s.handler.handleObjectUpdate(s.token, ou, s.callbackObject));
         }
      }
   }

   private interface Call {
      CompletableFuture<Void> run();
   }

   /** Runs call on the update executor after the subscription's previous update was handled. */
   private void enqueue(Subscription s, Call call) {
      synchronized (s) {
         s.tail = s.tail.handle((v, t) -> null).thenComposeAsync(v -> {
            if (!byToken.containsKey(s.token)) {
               return CompletableFuture.<Void>completedFuture(null);
            }
            try {
               final CompletableFuture<Void> f = call.run();
               return f != null ? f : CompletableFuture.<Void>completedFuture(null);
            } catch (RuntimeException e) {
               log.warn("Update handler of subscription {} failed", s.token, e);
               return CompletableFuture.<Void>completedFuture(null);
            }
         }, updateExecutor);
      }
   }
}
