/*
 * Converts replications that are not yet in scale-out mode by moving each one onto an hbrsrvuw
 * server, as one asynchronous task. The first execute loads the eligible replications, and
 * getVmsCapabilitiesFromSourceSites asks each source site's HMS for the capabilities of their VMs,
 * in chunks. The second execute then launches a switch for every replication whose source VM
 * supports outgoing scale-out and for which hbrService returns a server. Each switch reports
 * progress into a shared sum, which is turned into overall task progress on a serial executor; the
 * last step writes the success and failure counts. In dry-run mode every switch completes at once
 * and no server is changed.
 */
package com.vmware.hms.hbrsrvuw;

import com.google.common.collect.Iterables;
import com.vmware.hms.HmsTask;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbrsrvuw.loadbalancer.HbrsrvuwLoadBalanceWorkflow;
import com.vmware.hms.net.HbrServer;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.replication.capabilities.VmReplicationCapabilitiesOrFault;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.task.AsyncTaskWorkflow;
import com.vmware.hms.task.TaskFuture;
import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.SerialExecutor;
import com.vmware.jvsl.util.VimTaskMonitor;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Resource;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * With preConstruction, Spring injects the fields before the constructor body runs, so the
 * constructor can already use scheduledThreadPool.
 */
@Configurable(preConstruction = true)
public class ScaleOutReplicationsWorkflow extends AsyncTaskWorkflow {

   public static final Logger log = LoggerFactory.getLogger(ScaleOutReplicationsWorkflow.class);

   /**
    * Upper bound on VMs per getVmReplicationCapabilities call to one site; for example, 650 VMs at
    * one site become three calls of 300, 300 and 50.
    */
   private static final int VMS_CHUNK_SIZE = 300;

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private HbrService hbrService;
   @Autowired
   private HbrsrvuwMonitor hbrsrvuwMonitor;
   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService scheduledThreadPool;
   @Autowired
   private ServerRegistryHms serverRegistry;
   @Autowired
   private VmodlCapabilitiesAdapter vmodlCapsAdapter;

   /**
    * Set once the launch loop ends; reportTaskProgress then divides by launchedTasksCount instead
    * of totalCount.
    */
   private volatile boolean allLaunched = false;
   /**
    * Only the launch loop writes it; volatile so that progress updates on other threads see the
    * current value.
    */
   private volatile int launchedTasksCount = 0;
   /**
    * Sum of the latest percent of every launched switch, so it can reach 100 times the launched
    * count; a failed switch is topped up to a full 100.
    */
   private final AtomicInteger tasksProgressSum = new AtomicInteger();
   /**
    * Set in execute before any switch can report progress, which keeps the early divisor of
    * reportTaskProgress from being zero.
    */
   private int totalCount;

   /**
    * Runs progress updates and the final result one at a time, so the success state is set after
    * all progress updates already queued.
    */
   private final SerialExecutor serialExecutor;
   private final boolean dryRun;

   public ScaleOutReplicationsWorkflow(boolean dryRun) {
      this.dryRun = dryRun;
      this.serialExecutor = new SerialExecutor(scheduledThreadPool);
   }

   @Override
   protected CompletableFuture<Void> execute(HmsTask task) {
      task.setStateRunning();

      // The list is fully loaded here, and its position i is used as the log prefix in the second
      // execute.
      List<SecondaryGroupEntity> list = findNonScaleOutReplications();
      this.totalCount = list.size();

      if (dryRun) {
         log.info("dry-run mode");
      }
      log.info("found {} eligible non-scale-out replication(s)", this.totalCount);

      // With nothing eligible, the task succeeds with an empty result and no source site is
      // called.
      if (this.totalCount == 0) {
         // no work to do
         getTask().setStateSuccessVolatileResult(
               new ReplicaManager.ScaleOutReplicationsResult());
         return CompletableFuture.completedFuture(null);
      }

      // Only exceptions thrown while building the request chain are caught here;
      // getVmsCapabilitiesFromSourceSites turns failed remote calls into missing entries, not into
      // a failed future.
      try {
         return getVmsCapabilitiesFromSourceSites(list).thenCompose(
               replication2SourceVmCapsMap -> execute(task, list, replication2SourceVmCapsMap));
      } catch (Exception ex) {
         // A failure to record the error is only logged, so the failed future below is still
         // returned.
         try {
            task.setStateError(ex);
         } catch (Throwable thr) {
            log.error("Failed to set error on task", thr);
         }
         return CompletableFuture.failedFuture(ex);
      }
   }

   /**
    * Sorts each replication into one skip counter or a launched switch, then waits for all
    * switches and builds the task result.
    */
   private CompletableFuture<Void> execute(HmsTask task,
         List<SecondaryGroupEntity> replications,
         Map<String, ReplicationCapabilities> replication2SourceVmCapsMap) {
      List<CompletableFuture<Object>> futures = new ArrayList<>();
      int noCapabilitiesCount = 0, noScaleOutModeSupportCount = 0, noSuitableHbrsrvuwCount = 0;
      for (int i = 0; i < this.totalCount; i++) {
         SecondaryGroupEntity entity = replications.get(i);
         String replicationId = entity.getMoValue();
         String msg = i + ". replication[" + replicationId + "]: ";

         // There are no caps when the replication had no VMs, when its chunk's remote call failed
         // or returned null, or when the VM's entry carried a fault.
         ReplicationCapabilities caps = replication2SourceVmCapsMap.get(replicationId);
         if (caps == null) {
            log.warn("{}skip (no caps)", msg);
            noCapabilitiesCount += 1;
         } else if (!caps.capability(ScaleOutModeCapability.class).outgoing()) {
            log.debug("{} source VM scale-out mode is not supported", msg);
            noScaleOutModeSupportCount += 1;
         } else {
            HbrServer hbrServer = null;
            // An exception from server selection is treated the same as finding no server.
            try {
               hbrServer = hbrService.selectLeastUsedEnabledHbrsrvuw(
                     entity.getTargetDatastores(), null);
            } catch (Throwable thr) {
               log.error("{}failed to find hbrsrvuw", msg, thr);
            }
            if (hbrServer == null) {
               log.warn("{}unable to find hbrsrvuw", msg);
               noSuitableHbrsrvuwCount += 1;
               continue;
            }
            // For example, "3. replication[x]: " becomes "3. replication[x]: switching to
            // hbrsrvuw[u]...", and later log lines reuse it.
            msg += "switching to hbrsrvuw[" + hbrServer.getUUID() + "]...";
            if (!dryRun) {
               log.debug(msg);
            }
            // Each switch has its own monitor, so its progress deltas are tracked apart from the
            // others.
            TaskProgressMonitor progressMonitor = new TaskProgressMonitor(msg);
            TaskFuture<ManagedObjectReference> f;
            try {
               f = scaleOutReplication(entity, hbrServer, progressMonitor);
               // Counted only after the launch call returns, so launches that throw never enter
               // the progress divisor.
               this.launchedTasksCount += 1;
            } catch (Throwable thr) {
               log.error("{}FAILED to launch", msg, thr);
               // A launch that throws is stored as a failed future, so it is counted among
               // failures but adds nothing to progress.
               futures.add(CompletableFuture.failedFuture(thr));
               continue;
            }
            // Effectively final copy of msg for the lambda, since msg was reassigned above.
            String _msg = msg;
            CompletableFuture<Object> taskResultProcessingFuture = f.getTaskResultFuture()
                  .whenComplete((result, err) -> {
               if (err != null) {
                  log.error("{}FAILED", _msg, err);
                  // Adds the percent this switch had not yet reported, so overall progress can
                  // still reach 100; a switch that failed at 40% adds 60.
                  this.tasksProgressSum.addAndGet(100 - progressMonitor.prevProgress);
               } else if (!dryRun) {
                  log.debug("{}OK", _msg);
               }
            });
            futures.add(taskResultProcessingFuture);
         }
      }
      this.allLaunched = true;
      // The success and failure counts are set in handle below, once all futures are done.
      ReplicaManager.ScaleOutReplicationsResult taskResult =
            new ReplicaManager.ScaleOutReplicationsResult(totalCount, -1, -1,
               noCapabilitiesCount, noScaleOutModeSupportCount, noSuitableHbrsrvuwCount);
      // handle runs even when some futures failed; a whenComplete future fails whenever its source
      // failed, so isCompletedExceptionally counts both launch and task failures.
      return CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]))
         .handle((val, err) -> {
            int success = 0, failures = 0;
            for (CompletableFuture<Object> f : futures) {
               if (f.isCompletedExceptionally()) {
                  failures += 1;
               } else {
                  success += 1;
               }
            }
            log.info("Converted {} non-scale-out replication(s); {} failures",
                  success, failures);
            // Rebalancing is requested only when not in dry run and at least one switch succeeded.
            if (!dryRun && success > 0) {
               log.debug("requested rebalancing");
               this.hbrsrvuwMonitor.forceRebalancing();
            }
            taskResult.setFailureCount(failures);
            taskResult.setSuccessCount(success);
            return taskResult;
         })
         .thenCompose(result -> reportTaskProgress(result));
   }

   /**
    * Pairs the source VM reference sent to a site with its replication, so that capabilities keyed
    * by VM can be mapped back to a replication ID.
    */
   private static class SourceVm {

      final ManagedObjectReference vmRef;
      final SecondaryGroupEntity replication;

      SourceVm(ManagedObjectReference vmRef, SecondaryGroupEntity replication) {
         this.vmRef = vmRef;
         this.replication = replication;
      }

      @Override
      public String toString() {
         return SourceVm.class.getSimpleName() +
               "[" + replication.getMoValue() + "/" + vmRef.getValue() + "]";
      }
   }

   /**
    * Calls the source site HMS servers, in chunks of VMs per site, to get
    * replication capabilities for source site VMs.
    *
    * @param list
    *          Replication entities for source sites.
    *
    * @return map of replication ID to replication capabilities.
    */
   private CompletableFuture<Map<String, ReplicationCapabilities>>
         getVmsCapabilitiesFromSourceSites(List<SecondaryGroupEntity> list) {
      // Filled by peek while each chunk's array is built and read in handle; keyed by source site
      // and VM reference, so if two replications at one site share a VM reference, the later one
      // replaces the earlier.
      Map<ImmutablePair<UUID, ManagedObjectReference>, SourceVm> vmRef2SourceVmMap =
            new HashMap<>();
      List<CompletableFuture<ImmutablePair<UUID, Map<ManagedObjectReference,
            VmReplicationCapabilitiesOrFault>>>> futures = new ArrayList<>();
      Map<UUID, List<SourceVm>> site2SourceVmsMap = extractSourceVmsPerSite(list);
      site2SourceVmsMap.forEach((sourceSiteUUID, sourceVmsList) -> {
         // Iterables.partition yields consecutive sublists of at most VMS_CHUNK_SIZE, the last one
         // possibly shorter.
         Stream<List<SourceVm>> sourceVmsListChunks =
               StreamSupport.stream(Iterables.partition(sourceVmsList,
                     VMS_CHUNK_SIZE).spliterator(), false);
         sourceVmsListChunks.forEach(sourceVmsChunk -> {
            ManagedObjectReference[] sourceVms = sourceVmsChunk.stream()
                  .peek(sourceVm -> vmRef2SourceVmMap.put(
                        new ImmutablePair<>(sourceSiteUUID, sourceVm.vmRef), sourceVm))
                  .map(sourceVm -> sourceVm.vmRef)
                  .toArray(ManagedObjectReference[]::new);
            try {
               log.debug("calling hms[{}].getVmReplicationCapabilities({} VMs)",
                     sourceSiteUUID, sourceVmsChunk.size());
               // handle turns a failed or null result into null, so each chunk future always
               // completes normally and one bad site cannot fail allOf.
               futures.add(serverRegistry.getHmsServer(sourceSiteUUID)
                     .getVmReplicationCapabilities(sourceVms)
                     .handle((val, err) -> {
                  if (err != null) {
                     log.error("FAILED getVmReplicationCapabilities from {} for {}",
                           sourceSiteUUID, sourceVmsChunk, err);
                  } else if (val != null) {
                     return new ImmutablePair<>(sourceSiteUUID, val);
                  } else {
                     log.error("Null result of getVmReplicationCapabilities from {}",
                           sourceSiteUUID);
                  }
                  return null;
               }));
            } catch (Throwable thr) {
               log.error("FAILED call to getVmReplicationCapabilities from {} for {}",
                  sourceSiteUUID, sourceVmsChunk, thr);
            }
         });
      });

      return CompletableFuture
            .allOf(futures.toArray(new CompletableFuture[futures.size()]))
            .handle((_val, _err) -> {
         Map<String, ReplicationCapabilities> result = new HashMap<>();
         for (CompletableFuture<ImmutablePair<UUID, Map<ManagedObjectReference,
               VmReplicationCapabilitiesOrFault>>> future : futures) {
            ImmutablePair<UUID, Map<ManagedObjectReference,
                  VmReplicationCapabilitiesOrFault>> pair;
            try {
               // get does not block here because allOf has already completed every future; a null
               // pair marks a chunk that failed.
               pair = future.get();
               if (pair == null) {
                  // failed one
                  continue;
               }
            } catch (Exception impossible) {
               log.error("impossible", impossible);
               continue;
            }
            UUID sourceSiteUUID = pair.left;
            Map<ManagedObjectReference, VmReplicationCapabilitiesOrFault> siteResult =
                  pair.right;
            siteResult.forEach((vmMoRef, val) -> {
               // Only entries without a fault are kept; a faulted VM's replication is later
               // counted as having no caps.
               if (val.getFault() == null) {
                  SourceVm sourceVm = vmRef2SourceVmMap.get(
                        new ImmutablePair<>(sourceSiteUUID, vmMoRef));
                  if (sourceVm != null) {
                     // Keyed by the replication's MO value, the same key the second execute uses
                     // for its lookup.
                     result.put(sourceVm.replication.getMoValue(), val.getValue());
                  } else {
                     // can't happen
                     log.error("Unknown VM {} in result of getVmReplicationCapabilities from {} for {}",
                        vmMoRef, sourceSiteUUID, site2SourceVmsMap.get(sourceSiteUUID));
                  }
               } else {
                  log.error("Failed to obtain VM-pairing level capabilities from {} for VM [{}]",
                     sourceSiteUUID, vmMoRef, val.getFault());
               }
            });
         }
         return result;
      });
   }

   private TaskFuture<ManagedObjectReference> scaleOutReplication(
         SecondaryGroupEntity entity, HbrServer hbrServer,
         TaskProgressMonitor progressMonitor) {
      TaskFuture<ManagedObjectReference> f = new TaskFuture<>();

      // No server is touched; the result future completes with null, so the whenComplete step
      // takes its success branch.
      if (this.dryRun) {
         // complete the future manually in dry-run mode
         f.getTaskResultFuture().complete(null);
         f.set();
         return f;
      }

      ManagedObjectReference hbrRef = new MoRef(com.vmware.vim.binding.hms.remote.HbrServer.class,
            hbrServer.getMoId());
      SecondaryGroupImpl<?, ?> group = SecondaryGroupImpl.create(entity);
      // The target server is marked as configuring this group before the switch starts.
      hbrServer.setConfiguringGroup(entity.getMoValue());
      // The switch reports progress to progressMonitor and completes f; the same filter that
      // selected the replications is passed on.
      group.switchHbrServer(hbrRef, progressMonitor,
            HbrsrvuwLoadBalanceWorkflow.rebalancerFilter, f);
      return f;
   }

   /**
    * Groups one source VM per replication under its source site's UUID; only the first VM of each
    * replication is used, and it must be a SecondaryVirtualMachineEntity or the cast throws.
    */
   private Map<UUID, List<SourceVm>> extractSourceVmsPerSite(List<SecondaryGroupEntity> list) {
      Map<UUID, List<SourceVm>> siteSourceVmsMap = new HashMap<>();
      for (SecondaryGroupEntity entity : list) {
         List<? extends VirtualMachineEntity> vms = entity.getVirtualMachines();
         // Replications without VMs send no request and so end up counted as having no caps.
         if (vms == null || vms.isEmpty()) {
            // no VMs for this replication
            continue;
         }
         SecondaryVirtualMachineEntity vm = (SecondaryVirtualMachineEntity) vms.get(0);
         UUID sourceSiteUUID = entity.getSourceSite().getUuid();
         List<SourceVm> sourceVmsList = siteSourceVmsMap.computeIfAbsent(sourceSiteUUID,
            _sourceSiteUUID -> new ArrayList<>());
         sourceVmsList.add(new SourceVm(
               new MoRef(VirtualMachine.class, vm.getVcVmMoId()), entity));
      }
      return siteSourceVmsMap;
   }

   /**
    * Loads the non-scale-out replications that pass rebalancerFilter; the peeks load the target
    * datastores and source site that are read later, after this method returns.
    */
   @Transactional(readOnly = true)
   private List<SecondaryGroupEntity> findNonScaleOutReplications() {
      return secondaryGroupRepository.findNonScaleOutReplications()
         .stream()
         .filter(HbrsrvuwLoadBalanceWorkflow.rebalancerFilter)
         // touch the associations while the transaction is still open
         .peek(SecondaryGroupEntity::getTargetDatastores)
         .peek(SecondaryGroupEntity::getSourceSite)
         .collect(Collectors.toList());
   }

   /**
    * A null argument means a progress update and returns null; a non-null result sets the final
    * success state and returns a future completed after it.
    */
   private CompletableFuture<Void> reportTaskProgress(ReplicaManager.ScaleOutReplicationsResult taskResult) {
      boolean finished = taskResult != null;
      CompletableFuture<Void> result = finished ? new CompletableFuture<>() : null;
      this.serialExecutor.execute(() -> {
         if (finished) {
            log.info("finished: {}", taskResult);
            try {
               getTask().setStateSuccessVolatileResult(taskResult);
            } finally {
               // The returned future is completed even if setting the state throws, so the
               // workflow chain does not hang.
               result.complete(null);
            }
            return;
         }
         // For example, with totalCount 10 and a sum of 250 while launching, progress is 25%; once
         // 5 switches have launched, the same sum gives 50%.
         int count = allLaunched ? this.launchedTasksCount : this.totalCount;
         int allProgress = this.tasksProgressSum.get();
         int progress = Math.round((float) allProgress / count);
         log.trace("overall progress: {}%", progress);
         getTask().updateProgress(progress);
      });
      return result;
   }

   /**
    * Turns each switch's absolute percent updates into deltas added to tasksProgressSum.
    */
   private class TaskProgressMonitor implements VimTaskMonitor.ProgressUpdateCallback {

      /**
       * Last percent added for this switch, also read on failure to top the switch up to 100.
       */
      volatile int prevProgress = 0;
      String msg;

      TaskProgressMonitor(String msg) {
         this.msg = msg;
      }


      @Override
      public void progressUpdated(int progress) {
         log.trace("{}{}%", msg, progress);
         // Only increases count: updates of 20 then 35 add 15, while a repeated or lower value
         // adds nothing and sends no report.
         int delta = progress - this.prevProgress;
         if (delta > 0) {
            this.prevProgress = progress;
            tasksProgressSum.addAndGet(delta);
            reportTaskProgress(null);
         }
      }
   }

}
