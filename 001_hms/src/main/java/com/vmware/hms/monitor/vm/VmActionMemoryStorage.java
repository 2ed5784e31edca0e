/*
 * Runs a subclass's asynchronous VM processing once per burst of requests, after a grace period,
 * and never twice at once for the same VM. enqueueOptimistically drops a request while one for
 * that VM is still waiting to start. Otherwise it schedules processVmAsync after gracePeriod
 * milliseconds, chained behind the VM's previous run if that run is unfinished. pendingVms tracks
 * VMs that are scheduled but not yet started, and vmsInProgress holds the latest future for each
 * VM.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.util.CompletableFutureUtil;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VmActionMemoryStorage {
   private final Logger LOGGER = LoggerFactory.getLogger(getClass());
   private final Executor executor;
   private final WrappingScheduledExecutorService scheduledExecutor;
   private final long gracePeriod;

   /**
    * Maps a VM value to the future of its most recently enqueued run; each new run is chained on
    * the future it replaces.
    */
   private final ConcurrentMap<String, CompletableFuture<Void>> vmsInProgress = new ConcurrentHashMap<>();
   private final Set<String> pendingVms = ConcurrentHashMap.newKeySet();

   public VmActionMemoryStorage(Executor executor, WrappingScheduledExecutorService scheduledExecutor,
                                long gracePeriod) {
      this.executor = executor;
      this.scheduledExecutor = scheduledExecutor;
      this.gracePeriod = gracePeriod;
   }

   public void enqueueOptimistically(String vmMoValue) {
      Objects.requireNonNull(vmMoValue, "vm moValue is null");

      // Vm is already in internal list of VMs that was handled,
      // but processing on this VM has not yet started - do not start it again
      if (!pendingVms.add(vmMoValue)) {
         return;
      }

      CompletableFuture<Void> thisFuture = new CompletableFuture<>();

      // Processing is scheduled with the grace period
      Runnable processVm = () -> scheduledExecutor.schedule(
         () -> {
            LOGGER.info("Start processing update for vm {}", vmMoValue);
            // Removed before processing begins, so a request that arrives during processing is not
            // dropped but chained as a new run.
            pendingVms.remove(vmMoValue);
            processVmInternal(vmMoValue)
               .whenComplete((result, fault) -> {
                  if (fault != null) {
                     LOGGER.warn("Unable to process vm {}.", vmMoValue, fault);
                  }
                  // Succeeds only when no later run has replaced this future; nothing is chained
                  // on it then, so the entry is just cleared and thisFuture is left uncompleted.
                  if (vmsInProgress.remove(vmMoValue, thisFuture)) {
                     // The future was removed from the queue, so this vm can be re-queued again.
                     return;
                  }
                  // In case of exception, fail the whole chain
                  if (fault != null) {
                     thisFuture.completeExceptionally(fault);
                     return;
                  }
                  // In case no exception in previous step, complete this future with result of previous future
                  thisFuture.complete(result);
               });
         },
         gracePeriod,
         TimeUnit.MILLISECONDS);

      // Get future of previous operation from the queue
      CompletableFuture<Void> prevFuture = vmsInProgress.put(vmMoValue, thisFuture);

      // No previous operation for this VM is in progress
      if (prevFuture == null) {
         processVm.run();
         return;
      }

      // Schedule operation to run after previous one is completed
      Runnable finalProcessVm = scheduledExecutor.decorateRunnable(processVm);
      // The next run starts when the previous future completes, normally or exceptionally; a
      // second enqueue made while the first run is processing waits for it, then waits its own
      // grace period.
      prevFuture.whenComplete((unused, unusedFault) -> finalProcessVm.run());
   }

   private CompletableFuture<Void> processVmInternal(String vmId) {
      try {
         // A synchronous throw or a null result becomes a failed future, so the whenComplete step
         // always runs and the chain for this VM keeps moving.
         return Objects.requireNonNull(processVmAsync(vmId, executor), "Result is null");
      } catch (Throwable t) {
         LOGGER.error("Failed to start processing update for vm {}", vmId, t);
         return CompletableFutureUtil.createFailedFuture(t);
      }
   }

   protected abstract CompletableFuture<Void> processVmAsync(String vmId, Executor executor) throws Exception;


}
