/*
 * Pulls metrics and event strings from an hbrsrv's server manager and sends each one to telegraf.
 * start registers a connection monitor, and every connect triggers a pump. Each cycle runs
 * schedulePump, then pumpTask, then the asynchronous pump, then onPumpComplete. That last step
 * pumps again at once after work was done, waits one poll interval when idle, and retries after
 * the interval on failure. The pumpRequests counter merges requests so that only one pump is in
 * flight. Strings that failed to send are kept in unsentMetrics and are sent again before any new
 * poll.
 */
package com.vmware.hms.net.impl.hbr;

import com.vmware.hms.gateway.telegraf.TelegrafGateway;
import com.vmware.hms.net.HbrServerView;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.util.VlsiCompletableFuture;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pump hbrsrv metrics to telegraf; retries to connect to telegraf if failed;
 * retries to get metrics is failed; immunized against out-of-order requests
 * (schedulePump while by another thread pump() is in progress)
 */
public class HbrServerMetricsPump
{
   private static final Logger log = LoggerFactory.getLogger(HbrServerMetricsPump.class);
   private final HbrServerView serverView;
   private final String hbrUuid;
   private final ScheduledExecutorService scheduledExecutor;
   private final TelegrafGateway telegrafGateway = new TelegrafGateway();
   /**
    * A value of 0 means no pump is in flight. The request that moves it from 0 to 1 starts a pump;
    * later requests only raise it, and onPumpComplete reads a value above 1 as requests that
    * arrived during the pump.
    */
   private final AtomicLong pumpRequests = new AtomicLong(); /*number of pump requests since the current pump started*/
   private final long pollIntervalMillis;
   private volatile String subscriptionId;
   private volatile boolean running;
   private volatile boolean connected;
   /**
    * Holds what remains of a queue whose push failed, with the string that failed at the front.
    */
   private volatile ArrayDeque<String> unsentMetrics;

   public HbrServerMetricsPump(HbrServerView serverView, String hbrUuid, ScheduledExecutorService scheduledExecutor, long pollIntervalMillis)
   {
      this.serverView = serverView;
      this.hbrUuid = hbrUuid;
      this.scheduledExecutor = scheduledExecutor;
      this.pollIntervalMillis = pollIntervalMillis;
      log.debug("hbruw {}: pollIntervalMillis={}", hbrUuid, pollIntervalMillis);
   }

   /**
    * Start pump
    */
   public void start()
   {
      // A repeated start while running returns here, so a second monitor is not registered.
      if (running) {
         return;
      }
      log.debug("hbruw {}: start", hbrUuid);
      running = true;
      subscriptionId = serverView.addMonitor(new ConnectionMonitor() {
         @Override
         public void onDisconnect(String registrationID)
         {
            connected = false;
            log.trace("hbruw {}: disconnected", hbrUuid);
         }
         @Override
         public void onCertificateChange(String registrationID)
         {
         }
         @Override
         public void onConnect(String registrationID)
         {
            connected = true;
            log.trace("hbruw {}: connected", hbrUuid);
            // true makes the pump run on the scheduled executor rather than on the thread that
            // delivers the connect callback.
            schedulePump(true);
         }
      });
   }

   /**
    * Stop pump
    */
   public void stop()
   {
      log.debug("hbruw {}: stop", hbrUuid);
      // This is cleared before the monitor is removed, so in-flight pumps and callbacks see it and
      // finish without rescheduling.
      running = false;
      if (subscriptionId != null) {
         serverView.removeMonitor(subscriptionId);
         subscriptionId = null;
      }
   }

   private void scheduleDelayedPump()
   {
      if (running) {
         log.trace("hbruw {}: scheduleDelayedPump", hbrUuid);
         // The delayed call passes false, so the pump runs directly on the executor thread that
         // fires it.
         scheduledExecutor.schedule(() -> schedulePump(false), pollIntervalMillis, TimeUnit.MILLISECONDS);
      }
   }

   /**
    * If the pump is not running, starts pumpTask, or in new thread
    */
   private void schedulePump(boolean inNewThread)
   {
      if (!running) {
         return;
      }

      log.trace("hbruw {}: schedulePump", hbrUuid);

      // Example: when idle the counter is 0, getAndIncrement returns 0 and a pump starts; a
      // request during that pump reads 1, raises the counter to 2 and returns.
      if (pumpRequests.getAndIncrement() != 0) {
         return;
      }
      if (inNewThread) {
         scheduledExecutor.submit(this::pumpTask);
      } else {
         pumpTask();
      }
   }

   private void pumpTask()
   {
      // Resetting to 1 marks every earlier request as served, so only requests arriving during
      // this pump push the counter above 1.
      pumpRequests.set(1);
      pump().whenComplete(this::onPumpComplete);
   }

   private CompletableFuture<Boolean> pump() /*nonblocking, but asynchronous*/
   {
      log.trace("hbruw {}: pump", hbrUuid);

      if (!running) {
         return CompletableFuture.completedFuture(Boolean.FALSE);
      }

      final CompletableFuture<Boolean> result = new CompletableFuture<>();

      try {
         // A local copy of the volatile field makes the null check and the send use the same
         // queue.
         final ArrayDeque<String> unsent = unsentMetrics;
         // Leftover strings are resent before anything new is polled, even while disconnected.
         if (unsent != null) {
            log.debug("hbruw {}: unsent metrics found", hbrUuid);
            onMetricsReceived(unsent, result);
            return result;
         }

         if (!connected) {
            // The disconnect error lets onPumpComplete skip the retry; the next onConnect starts
            // pumping again.
            result.completeExceptionally(new HbrsrvuwDisconnectedException());
            return result;
         }

         pollMetrics(result);

      } catch (Throwable t) {
         result.completeExceptionally(t);
      }

      return result;
   }

   private void pollMetrics(final CompletableFuture<Boolean> result) /*nonblocking, but asynchronous*/
   {
      log.trace("hbruw {}: poll metrics...", hbrUuid);

      try {
         VlsiCompletableFuture<String[]> future = new VlsiCompletableFuture<>();
         serverView.getServerManager().getMetricsAndEvents(future);/*asynchronous*/
         future.whenComplete((metrics, err) -> {
            log.trace("hbruw {}: onMetricsReceived#{}", hbrUuid, err == null && metrics != null ? metrics.hashCode() : "");

            if (!running) {
               // A false result means no work was done, so onPumpComplete does not pump again at
               // once.
               result.complete(false); /*not to reschedule*/
               return;
            }

            if (err != null) {
               log.error("hbruw {}: Failed to get metrics and events from ", hbrUuid, err);
               result.completeExceptionally(err);
               return;
            }

            if (metrics == null || metrics.length == 0) {
               log.trace("hbruw {}: empty metrics and events", hbrUuid);
               result.complete(false);
               return;
            }

            ArrayDeque<String> queue = new ArrayDeque<>(metrics.length);
            for (String s : metrics) {
               queue.addLast(s);
            }
            onMetricsReceived(queue, result);
         });
      } catch (Throwable t) {
         log.error("hbruw {}: Failed calling get metrics and events", hbrUuid, t);
         result.completeExceptionally(t);
      }
   }

   private void onMetricsReceived(ArrayDeque<String> queue, CompletableFuture<Boolean> result)
   {
      try {
         log.trace("hbruw {}: pushing metrics...", hbrUuid);

         pushMetrics(queue);

         log.trace("hbruw {}: pushing metrics...OK", hbrUuid);
         unsentMetrics = null;

         result.complete(true);

      } catch (Throwable t) {
         log.error("hbruw {}: Failed to send metrics and events to telegraf", hbrUuid, t);
         // The queue still starts with the string whose send failed, because pushMetrics removes a
         // string only after it is sent.
         unsentMetrics = queue;
         result.completeExceptionally(t);
      }
   }

   private void pushMetrics(ArrayDeque<String> queue) throws IOException /*blocking*/
   {
      while (true) { /*cacheMetricsAfterEachSingleFeed*/
         // The string is peeked and removed only after send returns. Example: with [a, b, c], if
         // sending b throws, the queue is left as [b, c].
         String s = queue.peekFirst();
         if (s == null) {
            return;
         }
         telegrafGateway.send(s);
         queue.pollFirst();
      }
   }

   static class HbrsrvuwDisconnectedException extends Exception {}

   private void onPumpComplete(Boolean workDone, Throwable error)
   {
      if (!running) {
         pumpRequests.set(0);
         return;
      }

      // The counter is reset to 0 so a later request can start a pump. A disconnect error is
      // retried only if the connection is back; other errors are retried after one poll interval.
      if (error != null) {
         log.error("hbruw {}: pump FAILED", hbrUuid, error);
         pumpRequests.set(0);
         if (!(error instanceof HbrsrvuwDisconnectedException) || connected) {
            scheduleDelayedPump();
         }
         return;
      }

      // true means strings were sent, so the pump runs again at once to drain any more without
      // waiting.
      if (workDone != null && workDone) {
         scheduledExecutor.submit(this::pumpTask);
         return;
      }

      // A value of 1 means no request arrived during this pump, so the counter goes back to 0 and
      // the next pump waits one interval. A higher value starts another pump right away, and
      // pumpTask sets the counter back to 1.
      if (pumpRequests.compareAndSet(1, 0)) {
         scheduleDelayedPump();
      } else {
         /*keep posting*/
         scheduledExecutor.submit(this::pumpTask);
      }
   }
}
