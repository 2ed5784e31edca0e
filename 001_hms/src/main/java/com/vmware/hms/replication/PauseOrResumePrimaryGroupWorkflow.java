/*
 * Runs a task that pauses or resumes replication for every VM of one primary group. go loads the
 * group and holds a 10-second group lock while setPausedWithTask runs in two phases. The first
 * phase checks the group, registers this workflow in the shared repository, starts a 60-second
 * timer and pauses or resumes each VM through HbrManager, undoing the VMs that succeeded if any VM
 * fails. The second phase toggles secondary RPO violation reporting when needed and logs a paused
 * or resumed event; if it fails, the VM operation is reversed. The task is marked successful
 * later, when onGroupStatusChanged sees an expected status or the timer fires, and both paths
 * unregister the workflow.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsTask;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupPausedEvent;
import com.vmware.hms.event.group.PrimaryGroupResumedEvent;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.monitor.taskutil.TaskMonitorFacade;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.utils.ConfigHelper;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.ManagedObjectNameAndReference;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.GroupPauseFault;
import com.vmware.vim.binding.hms.fault.GroupResumeFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.VmPauseFault;
import com.vmware.vim.binding.hms.fault.VmResumeFault;
import com.vmware.vim.binding.vim.HbrManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pause or resume replication job.
 *
 */
@Configurable
public class PauseOrResumePrimaryGroupWorkflow extends TaskRunnable {
   private static final Logger log = LoggerFactory.getLogger("hms.job.PauseOrResume");

   /**
    * Seconds to wait for a matching status report before onStatusUpdateTimeout marks the task
    * successful anyway.
    */
   private static final int GROUP_STATUS_UPDATE_TIMEOUT_SEC = 60;

   @Autowired
   private LocksManager locksManager;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private EventService eventService;

   @Autowired
   private GroupFactory groupFactory;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   /**
    * Shared lookup keyed by group id; this workflow is added in waitForReplicationStatus and
    * removed in onComplete.
    */
   @Autowired
   private PauseOrResumePrimaryWorkflowRepository pauseResumeWorkflowRepository;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService scheduledThreadPool;

   private final String groupMoId;
   private final boolean pause;
   private final String taskName;
   /**
    * Status names that complete the task; for example, after a resume, a group that reports
    * fullSync completes it.
    */
   private final Set<String> expectedNewGroupStatus;
   /**
    * Null until initGroup runs at the start of go.
    */
   private PrimaryGroupImpl<?> group;

   /**
    * Set in waitForReplicationStatus and cleared in onSuccess, so a matching status stops the
    * pending timeout, or in stopWaitingForReplicationStatus when the task fails.
    */
   private ScheduledFuture<?> groupStatusUpdateTimeoutFuture;

   public PauseOrResumePrimaryGroupWorkflow(final String groupMoId, boolean pause, final String taskName) {
      this.groupMoId = groupMoId;
      this.pause = pause;
      this.taskName = taskName;
      // A pause accepts only paused, while a resume accepts any of several active or syncing
      // states.
      this.expectedNewGroupStatus = pause ?
                                    new HashSet<>(Arrays.asList(Group.Status.paused.name())) :
                                    new HashSet<>(Arrays.asList(Group.Status.OK.name(),
                                                                Group.Status.notActive.name(),
                                                                Group.Status.sync.name(),
                                                                Group.Status.fullSync.name(),
                                                                Group.Status.initialFullSync.name(),
                                                                Group.Status.moving.name(),
                                                                Group.Status.diskResizing.name()));
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   @Override
   public void go() {
      log.info("'{}' task created successfully for group {}", taskName, groupMoId);
      // The group is loaded before the lock is taken; the lock wait is bounded at 10 seconds.
      initGroup();
      String lockToken = null;

      try {
         lockToken = locksManager.lock(groupMoId, 10, TimeUnit.SECONDS);
         // The lock covers the VM calls and event logging only; completion comes later on other
         // threads, through onGroupStatusChanged or the timer.
         setPausedWithTask(pause, task);
      } finally {
         // lockToken stays null when lock throws, so release runs only for a lock that was
         // acquired.
         if (lockToken != null) {
            locksManager.release(lockToken);
         }
      }
   }

   /**
    * Status names outside the expected set are ignored, and the workflow stays registered until a
    * match arrives or the timeout fires.
    */
   public void onGroupStatusChanged(String newGroupStatus) {
      if (this.expectedNewGroupStatus.contains(newGroupStatus)) {
         onSuccess();
      }
   }

   /**
    * Cancels the timer so the timeout path cannot run as well; finally makes sure the workflow is
    * unregistered even if setStateSuccess throws.
    */
   private void onSuccess() {
      try {
         this.task.setStateSuccess();
         if (groupStatusUpdateTimeoutFuture != null) {
            groupStatusUpdateTimeoutFuture.cancel(true);
            groupStatusUpdateTimeoutFuture = null;
         }
      } finally {
         onComplete();
      }
   }

   /**
    * When no expected status arrives within 60 seconds, the task still ends in success rather than
    * error, then unregisters.
    */
   private void onStatusUpdateTimeout() {
      try {
         this.task.setStateSuccess();
      } finally {
         onComplete();
      }
   }

   private void onComplete() {
      pauseResumeWorkflowRepository.unregisterWorkflow(this);
   }

   private void stopWaitingForReplicationStatus() {
      if (groupStatusUpdateTimeoutFuture != null) {
         groupStatusUpdateTimeoutFuture.cancel(true);
         groupStatusUpdateTimeoutFuture = null;
         onComplete();
      }
   }

   /**
    * Registration happens before any VM call is issued, so a status change caused by those calls
    * can still find this workflow.
    */
   private void waitForReplicationStatus() {
      pauseResumeWorkflowRepository.registerWorkflow(this);

      groupStatusUpdateTimeoutFuture = scheduledThreadPool.schedule(
         this::onStatusUpdateTimeout, GROUP_STATUS_UPDATE_TIMEOUT_SEC, TimeUnit.SECONDS);
   }

   /**
    * Any failure in the first phase sets the task error and returns; by then pauseOrResumeVms has
    * already reverted the VMs that succeeded, because revertOnFailure is true.
    */
   private void setPausedWithTask(boolean paused, final HmsTask task) {
      task.setStateRunning();

      List<ManagedObjectNameAndReference> vmRefs;
      try {
         group.checkNotRecovered();
         group.checkRemoteSiteConnectivity();

         vmRefs = group.loadVmVcRefsAndNamesAsList();

         waitForReplicationStatus();
         pauseOrResumeVms(paused, vmRefs, true);
         // Progress stops at 80; the task reaches success only through onSuccess or
         // onStatusUpdateTimeout.
         task.updateProgress(80);
      } catch (Exception e1) {
         Exception fault1 = FaultFactory.unpackFault(e1);
         stopWaitingForReplicationStatus();
         task.setStateError(fault1);
         return;
      }

      try {
         setSecondaryGroupRpoViolationReporting(paused);
         logPauseOrResumeEvent(paused, task._getRef().getValue());
      } catch (Exception e2) {
         try {
            // Reverses every VM with revertOnFailure false, so VMs that fail to revert are only
            // logged, and any other error is caught here.
            pauseOrResumeVms(!paused, vmRefs, false);
         } catch (Exception e) {
            log.error(String.format("Error trying to restore paused state for group %s", groupMoId), e);
         }

         // The underlying error is wrapped in a group-level fault that matches the operation, and
         // the task reports that fault.
         HmsMethodFault fault2;
         if (paused) {
            log.error("Group pause failed", e2);
            fault2 = FaultFactory.newMethodFault(
                  GroupPauseFault.class, "Pausing replication failed.", e2);
         } else {
            log.error("Group resume failed", e2);
            fault2 = FaultFactory.newMethodFault(
                  GroupResumeFault.class, "Resuming replication failed.", e2);
         }

         stopWaitingForReplicationStatus();
         task.setStateError(fault2);
      }
   }

   /**
    * Does nothing when the capabilities report support for paused/resumed events; otherwise it
    * toggles secondary reporting and passes the returned versioned status back to the group.
    */
   private void setSecondaryGroupRpoViolationReporting(boolean paused) throws Exception {
      ReplicationCapabilities caps = group.getReplicationCapabilities();

      if (caps.isSupportReplicationPausedResumedEvents()) {
         return;
      }

      Group.VersionedStatus newStatus;
      try {
         if (paused) {
            newStatus = group.pauseSecondaryGroupRpoViolationReporting();
         } else {
            newStatus = group.resumeSecondaryGroupRpoViolationReporting();
         }
      } catch (Exception e) {
         log.error("Unable to " +
               (paused ? "pause" : "resume") + " secondary group rpo violation reporting for group " + groupMoId, e);
         // Rethrown so that setPausedWithTask reverses the VM operation.
         throw e;
      }

      group.secondaryGroupStatusChanged(new VersionedGroupStatus(newStatus));
   }

   /**
    * Every VM's future completes normally, with null on success or the unpacked fault on failure,
    * so get never throws for a VM failure, and results line up with vmRefs by index. For example,
    * with three VMs where the second fails, the first and third are reversed and a fault names the
    * second.
    */
   private void pauseOrResumeVms(boolean paused,
                                 List<ManagedObjectNameAndReference> vmRefs,
                                 boolean revertOnFailure) throws Exception {
      VcServerView view = ConfigHelper.getLocalVcView(this.serverRegistry, false);
      HbrManager hbrManager = view.getHbrManager();

      // Invoke pause/resume calls for all VMs:
      // - Monitor VC tasks for completion and failures;
      // - Convert tasks' fault to HMS faults and replace successful tasks with null;
      // - Revert operation for all successful VMs if operation fails for even one VM.
      CompletableFuture<?> tasks[] = vmRefs.stream()
            .map(ManagedObjectNameAndReference::getRef)
            .map(vmRef -> pauseOrResumeVm(paused, vmRef, hbrManager)
                  .thenCompose(task -> TaskMonitorFacade.monitorVcTask(task, view))
                  .handle((t, f) -> f != null ? FaultFactory.unpackFault(f) : null))
            .toArray(sz -> new CompletableFuture[sz]);
      CompletableFuture.allOf(tasks);

      String operationName = paused ? "pause" : "resume";
      final List<ManagedObjectNameAndReference> failedVms = new ArrayList<>();
      final List<ManagedObjectNameAndReference> successVms = new ArrayList<>();
      for (int i = 0; i < tasks.length; i++) {
         CompletableFuture<Exception> task = (CompletableFuture<Exception>)tasks[i];
         // Blocks until this VM's VC task has finished or failed.
         Exception taskError = task.get();
         ManagedObjectNameAndReference vmRef = vmRefs.get(i);
         if (taskError != null) {
            failedVms.add(vmRef);
            log.error("Unable to " + operationName + " vm \"" + vmRef.getRef().getValue() + "\"" + ".\n" +
                      "The error (" + taskError.getClass().getName() + ") is: " +
                      "\"" + taskError.getMessage() + "\".");
         } else {
            successVms.add(vmRef);
         }
      }

      // Only the outer call reverts; the revert passes false, so it neither recurses nor throws
      // for VMs that fail to revert.
      if (!failedVms.isEmpty() && revertOnFailure) {
         if (!successVms.isEmpty()) {
            pauseOrResumeVms(!paused, successVms, false);
         }
         String failedVmNames = ConfigHelper.getVmNamesListAsString(failedVms);

         HmsMethodFault fault;
         if (paused) {
            fault = new VmPauseFault(null, failedVmNames);
            fault.setMessage("Pause failed for virtual machines: " + failedVmNames + ".");
         } else {
            fault = new VmResumeFault(null, failedVmNames);
            fault.setMessage("Resume failed for virtual machines: " + failedVmNames + ".");
         }
         throw fault;
      }
   }

   /**
    * Wraps the synchronous HbrManager call in a future; if the call throws, the future completes
    * exceptionally, and the caller's handle step turns that into a fault value. whenComplete only
    * adds debug logging.
    */
   private CompletableFuture<ManagedObjectReference> pauseOrResumeVm(
         boolean paused,
         ManagedObjectReference vmRef,
         HbrManager hbrManager) {
      String msg = (paused ? "pausing" : "resuming") + " VM[" + vmRef.getValue() + "]...";
      CompletableFuture<ManagedObjectReference> result = new CompletableFuture<>();
      try {
         log.debug(msg);
         ManagedObjectReference task = paused ?
                                   hbrManager.pauseReplication(vmRef) :
                                   hbrManager.resumeReplication(vmRef);
         result.complete(task);
      } catch (Exception e) {
         log.debug(msg + "FAILED", e);
         result.completeExceptionally(e);
         return result;
      }
      return result.whenComplete(
            (task, f) -> {
               if (f != null) {
                  log.debug(msg + "FAILED", f);
               } else {
                  log.debug(msg + "task[" + task.getValue() + "]");
               }
            }
      );
   }

   @Transactional
   private void logPauseOrResumeEvent(boolean paused, String operationId) {
      // The task reference value is passed as the operation id.
      logPauseOrResumeEventBody(this, paused, operationId);
   }

   private void initGroup() {
      this.group = (PrimaryGroupImpl<?>) groupFactory.loadPrimaryGroup(groupMoId);
      // Loading from the repository fills in the state that the checks, capabilities and VM list
      // rely on.
      group.load(primaryGroupRepository);
   }

   @Override
   protected String getTaskInfo() {
      return super.getTaskInfo() + "; groupMoId: " + this.groupMoId + "; pause: " + this.pause;
   }

   /**
    * Reloads the group first so the event is built from current entity data: group id, aggregate
    * version, destination site UUID, partition id and operation id.
    */
   final static void logPauseOrResumeEventBody(PauseOrResumePrimaryGroupWorkflow workflow, boolean paused, String operationId) {
      // Reload the group from the repository before building the event.
      workflow.group.load(workflow.primaryGroupRepository);

      Event event;
      if (paused) {
         event = new PrimaryGroupPausedEvent(
            workflow.groupMoId, workflow.group.getEntity().updateAggregateVersion(),
            workflow.group.getEntity().getDestinationSite().getUuid().toString(),
            workflow.group.getEntity().getEventPartitionId(), operationId
         );
      } else {
         event = new PrimaryGroupResumedEvent(
            workflow.groupMoId, workflow.group.getEntity().updateAggregateVersion(),
            workflow.group.getEntity().getDestinationSite().getUuid().toString(),
            workflow.group.getEntity().getEventPartitionId(), operationId
         );
      }
      workflow.eventService.logEvent(event);
   }
}
