/*
 * Runs at most one sync operation per protection group, keyed by group moid in ongoingSyncs. A
 * request goes from requestSync to requestSyncInternal, which registers a new online or offline
 * operation via prepareForSyncConcurrent, then calls init and start and hands the resulting task
 * reference to the caller's future. If the group already has a sync with a task, requestSync
 * instead starts a wrapper task that waits for it and, for repeated online syncs, then starts and
 * waits for a second one. Notifications from elsewhere are forwarded to the registered operation.
 * Completion always goes through safeCompleteSyncOp, which frees the group's entry only after a
 * successful cleanup. init must run at startup to end syncs the database still records as in
 * progress.
 */
package com.vmware.hms.replication.sync;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.GroupEntity.SyncStatus;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryGroupInstanceEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.task.TaskProgressMonitor;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.AbnormalTerminationFault;
import com.vmware.vim.binding.hms.fault.SyncCleanupOngoingFault;
import com.vmware.vim.binding.hms.fault.SyncOngoingFault;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskInfo.State;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ReplicationSyncManager {

	/**
	 * Poll interval in milliseconds, used both while waiting on tasks and between prepare retries.
	 */
	private static final int SYNC_WAIT_SLEEP_INTERVAL = 1000;
   /**
    * Largest int value, passed as the timeout to HmsTask.waitLocalTask when waiting on sync tasks.
    */
   private static final int SYNCS_TIMEOUT = Integer.MAX_VALUE;
	/**
	 * Share of the wrapper task's 0-100 progress given to the first wait when a second sync
	 * follows; the second sync fills the remaining 20.
	 */
	private static final int ONGOING_ONLINE_SYNC_COMBINED_PROGRESS = 80;
	/**
	 * How long prepareForSyncConcurrent keeps retrying while another request for the same group
	 * has registered an operation but has no task yet.
	 */
	private static final long CONCURRENT_SYNCS_TIMEOUT_MS = 60 * 1000;
	private static final Logger log = LoggerFactory.getLogger(ReplicationSyncManager.class);

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService executor;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   ServerRegistryHms serverRegistry;

   @Autowired
   SiteManagerImpl siteManager;

   @Autowired
   protected PrimaryGroupRepository primaryGroupRepo;

   @Autowired
   private HmsTaskRepository taskRepo;

   @Autowired
   private MoRefFactory moRefFactory;

   /**
    * An entry exists from prepareForSync until complete succeeds in safeCompleteSyncOp. The
    * synchronized map makes only single calls atomic, so the check-then-put in prepareForSync also
    * locks on the map itself.
    */
   private final Map<String, SyncOperation> ongoingSyncs = Collections.synchronizedMap(
         new HashMap<String, SyncOperation>());

	/**
	 * Online sync with no repeat, no sequence number, no operation id and no admin view.
	 */
	public void requestOnlineSync(final String groupMoid, Future<ManagedObjectReference> fSyncTask) {
		requestSync(groupMoid, true, false, null, null, fSyncTask, false);
	}

	/**
	 * Online variant that can run a second sync after an ongoing one finishes when
	 * repeatOngoingSync is true.
	 */
	public void requestOnlineSync(final String groupMoid, final boolean repeatOngoingSync, long nextInstanceSequenceNumber, String operationId, Future<ManagedObjectReference> fSyncTask) {
		requestSync(groupMoid, true, repeatOngoingSync, nextInstanceSequenceNumber, operationId, fSyncTask, false);
	}

	public void requestOfflineSync(final String groupMoid, Future<ManagedObjectReference> fSyncTask) {
		requestSync(groupMoid, false, false, null, null, fSyncTask, false);
	}

	public void requestOfflineSync(final String groupMoid, long nextInstanceSequenceNumber, String operationId, Future<ManagedObjectReference> fSyncTask) {
		requestSync(groupMoid, false, false, nextInstanceSequenceNumber, operationId, fSyncTask, false);
	}

	/**
	 * Never reports through a throw. fSyncTask receives the new sync task reference, the reference
	 * of a wrapper task that waits on an ongoing sync, or an exception.
	 */
	public void requestSync(
	      final String groupMoid, final boolean online, final boolean repeatOngoingSync,
         final Long nextInstanceSequenceNumber, final String operationId,
         Future<ManagedObjectReference> fSyncTask, final boolean useAdminView) {
		try {
		   requestSyncInternal(groupMoid, online, nextInstanceSequenceNumber, operationId, fSyncTask, useAdminView);
		} catch (SyncOngoingFault sof) {
			// requestSyncInternal rethrows only SyncOngoingFault. It reports every other failure
			// to fSyncTask itself, so reaching this point means another sync already owns the
			// group.
			log.info("Ongoing sync", sof);
	      TaskRunnable synchronizeTask = new TaskRunnable() {
	         @Override
	         public void go() throws Exception {
	            task.setStateRunning();

	            // A repeat applies only to online syncs; an offline request with repeatOngoingSync
	            // set just waits.
	            boolean repeat = online && repeatOngoingSync;

	            // Example with repeat: the first sync at 50% maps to 50*80/100 = 40, and the
	            // second at 50% maps to 80 + 50*20/100 = 90. Without repeat, the first sync's
	            // progress passes through unchanged.
	            final int expectedProgress = repeat ? ONGOING_ONLINE_SYNC_COMBINED_PROGRESS : 100;

	            ManagedObjectReference taskRef = sof.getOngoingTask();

	            log.info(new StringBuilder("Start waiting for ongoing sync to finish (").append(taskRef).append(").").toString());
	            // Blocks this task's thread until the ongoing task ends, polling once per second.
	            HmsTask.waitLocalTask(taskRef.getValue(), taskRepo, new TaskProgressMonitor() {

	               @Override
	               public void taskUpdated(String taskId, Integer progress, State state) {
	                  if (progress != null) {
	                     task.updateProgress(progress * expectedProgress / 100);
	                  }
	               }
	            }, SYNCS_TIMEOUT, SYNC_WAIT_SLEEP_INTERVAL, null);
	            log.info(new StringBuilder("Ongoing sync finished (").append(taskRef).append(").").toString());

	            if (repeat) {
	               log.info("Request another sync.");
	               try {
	                  // The BlockingFuture lets this thread read the new task reference directly.
	                  // Failures other than SyncOngoingFault arrive through this future rather
	                  // than as a throw.
	                  Future<ManagedObjectReference> fNewFuture = new BlockingFuture<ManagedObjectReference>();
	                  requestSyncInternal(groupMoid, online, nextInstanceSequenceNumber, operationId, fNewFuture, useAdminView);
	                  taskRef = fNewFuture.get();
	                  log.info(new StringBuilder("Successfully requested another sync (").append(taskRef).append(").").toString());
	               } catch (SyncOngoingFault sof) {
	                  // Another request registered a sync in the meantime, so this task waits on
	                  // that one instead.
	                  taskRef = sof.getOngoingTask();
	                  log.info("There was another sync already started.", sof);
	               }

	               log.info(new StringBuilder("Wait for the second sync to finish (").append(taskRef).append(").").toString());

	               HmsTask.waitLocalTask(taskRef.getValue(), taskRepo, new TaskProgressMonitor() {

	                  @Override
	                  public void taskUpdated(String taskId, Integer progress, State state) {
	                     if (progress != null) {
	                        task.updateProgress(expectedProgress + progress * (100 - expectedProgress) / 100);
	                     }
	                  }
	               }, SYNCS_TIMEOUT, SYNC_WAIT_SLEEP_INTERVAL, null);
	               log.info(new StringBuilder("The second sync finished (").append(taskRef).append(").").toString());
	            }

	            task.setStateSuccess();
	            log.info("Sync finished.");
	         }

            @Override
            protected String getTaskInfo() {
               return new StringBuilder(
                  super.getTaskInfo())
                  .append("; groupMoId: ").append(groupMoid)
                  .append("; online: ").append(online)
                  .append("; repeatOngoingSync: ").append(repeatOngoingSync)
                  .append("; nextInstanceSequenceNumber: ").append(nextInstanceSequenceNumber)
                  .append("; useAdminView: ").append(useAdminView)
                  .toString();
            }
	      };

	      // The wrapper task is targeted at the group's first VM and runs on the "full-sync"
	      // executor. The builder's future makes fSyncTask receive the wrapper task's reference.
	      try {
	         taskManager.runTaskBuilder(synchronizeTask)
	            .name("Wait for ongoing sync to finish")
	            .typeId("SynchronizeVmTask")
	            .targetVcObject(getReplicatedVmRef(groupMoid))
	            .future(fSyncTask)
	            .executorId("full-sync")
	            .run();
	      } catch (Exception e) {
	         log.error(new StringBuilder("Failed to start waiting for ongoing sync of group: ").append(groupMoid).toString(), e);
	         fSyncTask.setException(FaultFactory.unpackFault(e));
	      }

		} catch (Exception e) {
			// Only failures thrown by requestSyncInternal itself land here; the fault is unpacked
			// before it is set on the future.
			log.error(new StringBuilder(online ? "Online" : "Offline").append(" sync request failed for group: ").append(groupMoid).toString(), e);
			fSyncTask.setException(FaultFactory.unpackFault(e));
		}
	}

	/**
	 * On any failure other than SyncOngoingFault, a registered operation is completed as error so
	 * its ongoingSyncs entry can be released, and the fault goes to fSyncTask. SyncOngoingFault is
	 * rethrown so requestSync can wait on the existing task instead.
	 */
	private void requestSyncInternal(
	      final String groupMoid, final boolean online, final Long nextInstanceSequenceNumber,
	      final String operationId, Future<ManagedObjectReference> fSyncTask,
	      final boolean useAdminView) throws SyncOngoingFault {

	   SyncOperation syncOp = null;
	   try {

	      syncOp = prepareForSyncConcurrent(groupMoid, online, useAdminView);
         syncOp.init();
   	   ManagedObjectReference syncTaskRef = syncOp.start(nextInstanceSequenceNumber, operationId);

	      log.info(new StringBuilder("Sync operation started: ").append(syncOp.toString()).toString());
	      fSyncTask.set(syncTaskRef);

	   } catch (SyncOngoingFault sof) {
	      throw sof;
	   } catch (Exception fault) {
	      log.error(new StringBuilder(online ? "Online" : "Offline").append(" sync request failed for group: ").append(groupMoid).toString(), fault);
         // syncOp is still null when prepareForSyncConcurrent failed, so no operation was
         // registered and there is nothing to release.
         if (!(fault instanceof SyncOngoingFault) && syncOp != null) {
            safeCompleteSyncOp(syncOp, TaskInfo.State.error, fault);
         }
	      fSyncTask.setException(FaultFactory.unpackFault(fault));
	   }
	}

	/**
	 * Forwards the new instance's sequence number to the group's current operation; it is ignored
	 * when no sync is registered.
	 */
	public void notifyNewInstanceCreated(String groupMoid, PrimaryGroupInstanceEntity instanceEntity) {
	   SyncOperation syncOp = ongoingSyncs.get(groupMoid);
	   if (syncOp == null) return;

	   long newInstanceSeqNr = instanceEntity.getSequenceNumber();
	   log.info(new StringBuilder(
	         "An instance with SeqNr '").append(newInstanceSeqNr).append("' has appeared. SyncOp:").append(syncOp.toString()).toString());

	   syncOp.setNewInstanceSeqNr(newInstanceSeqNr);
	}

	/**
	 * Maps sync to lwd, and fullSync or initialFullSync to fullsync. Every other status, including
	 * null, maps to unknown.
	 */
	public static Group.CommonInfo.ReplicationState calcReplicationStateFromGroupStatus(Group.Status groupStatus) {
      Group.CommonInfo.ReplicationState replicationState = Group.CommonInfo.ReplicationState.unknown;
      if (groupStatus == Group.Status.sync) {
         replicationState = Group.CommonInfo.ReplicationState.lwd;
      } else if (groupStatus == Group.Status.fullSync
            || groupStatus == Group.Status.initialFullSync) {
         replicationState = Group.CommonInfo.ReplicationState.fullsync;
      }

      return replicationState;
   }

   /**
    * Ignored when the group has no registered sync; otherwise the operation receives the new
    * state.
    */
   public void notifyGroupReplicationStateChanged(String groupMoid, Group.CommonInfo.ReplicationState replicationState) {
      SyncOperation syncOp = ongoingSyncs.get(groupMoid);
      if (syncOp == null) return;

      log.info(new StringBuilder(
            "Group status changed changed for sync: ").append(syncOp.toString())
            .append(". New replication state: ").append(replicationState).toString());

      syncOp.setGroupReplicationState(replicationState);
   }

   /**
    * A null error means the group's error was cleared; the operation receives it either way.
    */
   public void notifyLastGroupErrorChanged(String groupMoid, Exception lastGroupError) {
      SyncOperation syncOp = ongoingSyncs.get(groupMoid);
      if (syncOp == null) return;

      if (lastGroupError != null) {
         log.error(new StringBuilder(
               "Replication error (lastGroupError) detected while synchronizing: ").append(syncOp.toString()).toString(),
               lastGroupError);
      } else {
         log.info(new StringBuilder(
               "Replication error (lastGroupError) cleared while synchronizing: ").append(syncOp.toString()).toString());
      }

      syncOp.setLastGroupError(lastGroupError);
   }

   /**
    * Callback from an operation; it uses the same completion path as a failed start in
    * requestSyncInternal.
    */
   public void notifySyncOperationError(SyncOperation syncOp, Exception error) {
      log.error(new StringBuilder(
         "Completing sync operation because of error: ").append(syncOp.toString()).toString(),
         error);
      safeCompleteSyncOp(syncOp, TaskInfo.State.error, error);
   }

   /**
    * Callback from an operation; on a successful cleanup it frees the group for new syncs.
    */
   public void notifySuccessfulCompletion(SyncOperation syncOp) {
      log.info(new StringBuilder(
         "Completing sync operation successfully: ").append(syncOp.toString()).toString());
      safeCompleteSyncOp(syncOp, TaskInfo.State.success, null);
  }

   /**
    * Retries prepareForSync every second only on ConcurrentAccess. SyncOngoingFault and cleanup
    * faults pass straight through. The deadline is checked after each failed attempt, so the last
    * retry can start up to one interval past 60 seconds before ConcurrentAccess is rethrown.
    */
   private SyncOperation prepareForSyncConcurrent(final String groupMoid, final boolean online, final boolean useAdminView)
         throws SyncOngoingFault, InterruptedException, ConcurrentAccess {

      long end = System.currentTimeMillis() + CONCURRENT_SYNCS_TIMEOUT_MS;
      while (true) {
         try {
            return prepareForSync(groupMoid, online, useAdminView);
         } catch (ConcurrentAccess e) {
            long now = System.currentTimeMillis();
            if (now > end) {
               log.error(new StringBuilder(
                     "Concurrent sync in process of getting prepared for group ")
                     .append(groupMoid)
                     .append(" is taking too long.").toString(),
                     e);
               throw e;
            }

            log.warn(new StringBuilder(
                  "Concurrent sync in process of getting prepared for group ")
                  .append(groupMoid)
                  .append(", wait and try again.").toString());
            Thread.sleep(SYNC_WAIT_SLEEP_INTERVAL);
         }
      }
   }

   private SyncOperation prepareForSync(final String groupMoid, final boolean online, final boolean useAdminView)
         throws ConcurrentAccess, SyncOngoingFault {

	   SyncOperation syncOp = null;
	   // Lookup and put run under one lock so two requests cannot both register an operation for
	   // the same group.
	   synchronized(ongoingSyncs) {
	      SyncOperation ongoingSync = ongoingSyncs.get(groupMoid);
	      if (ongoingSync != null) {
	         // A pending cleanup is reported ahead of an assigned task; the fault type tells the
	         // caller whether there is a task it can wait on.
	         if (ongoingSync.isCleanupPending()) {
	            throw new SyncCleanupOngoingFault();
	         } else if (ongoingSync.isTaskAssigned()) {
	            // Carries the existing task reference that requestSync waits on.
	            throw new SyncOngoingFault(null, ongoingSync.getTaskRef());
	         } else {
	            // An operation is registered but its task is not assigned yet;
	            // prepareForSyncConcurrent treats this as transient and retries.
	            throw new ConcurrentAccess();
	         }
	      } else {
   	      syncOp = online ? new OnlineSyncOperation(groupMoid, this, useAdminView)
   	         : new OfflineSyncOperation(groupMoid, this, useAdminView);
   	      ongoingSyncs.put(groupMoid, syncOp);
	      }
	   }

	   return syncOp;
	}

   /**
    * The entry is removed only when complete returns true. If complete returns false or throws,
    * the entry stays, so new requests for the group keep getting faults. The same completion is
    * then retried 30 seconds later, and again until it succeeds.
    */
   private void safeCompleteSyncOp(SyncOperation syncOp, State success, Exception ex) {
      boolean needReschedule = false;
      try {

         if (syncOp.complete(success, ex)) {
            log.info(new StringBuilder("Sync operation completed: ").append(syncOp.toString()).toString());
            ongoingSyncs.remove(syncOp.getGroupMoid());
         } else {
            log.info(new StringBuilder(
                  "Sync operation completed but failed to cleanup: ").append(syncOp.toString()).toString());
            needReschedule = true;
         }

      } catch (Exception e) {
         log.error(new StringBuilder(
               "Failed to complete sync operation. Scheduling for later completion: ").append(syncOp.toString()).toString(),
               e);
         needReschedule = true;
      }

      if (needReschedule) {
         scheduleForLaterCompletion(syncOp, success, ex);
      }
   }

   private void scheduleForLaterCompletion(final SyncOperation syncOp, final State success,
         final Exception ex) {
      // Runs on the scheduledThreadPool; each retry may schedule another one through
      // safeCompleteSyncOp.
      executor.schedule(new Runnable() {
         @Override
         public void run() {
            safeCompleteSyncOp(syncOp, success, ex);
         }
      }, 30, TimeUnit.SECONDS);
   }

   /**
    * ongoingSyncs lives only in memory, so syncs the database still records as running have no
    * operation. They are registered and completed as errors here.
    */
   public void init() throws Exception {
      completeAllBrokenSyncs();
   }

   private void completeAllBrokenSyncs() {
      // One fault instance is shared by every broken group across all four statuses.
      AbnormalTerminationFault abnormalTerminationFault = new AbnormalTerminationFault(null);
      abnormalTerminationFault.setMessage("VRMS was unable to complete the operation.");

      completeBrokenSyncs(abnormalTerminationFault, GroupEntity.SyncStatus.ONLINE_SYNC.getCode());
      completeBrokenSyncs(abnormalTerminationFault, GroupEntity.SyncStatus.OFFLINE_SYNC.getCode());
      completeBrokenSyncs(abnormalTerminationFault, GroupEntity.SyncStatus.PENDING_ONLINE_SYNC_CLEANUP.getCode());
      completeBrokenSyncs(abnormalTerminationFault, GroupEntity.SyncStatus.PENDING_OFFLINE_SYNC_CLEANUP.getCode());
   }

   private void completeBrokenSyncs(final Exception fault, final int syncStatus) {
      // A failure for one group is logged and skipped so the remaining groups are still handled.
      List<PrimaryGroupEntity> groupsInSync = primaryGroupRepo.findGroupsBySyncStatus(syncStatus);
      for (PrimaryGroupEntity groupEntity : groupsInSync) {
         try {

            completeBrokenSync(fault, groupEntity);

         } catch (Exception e) {
            log.error(new StringBuilder("Failed to handle broken sync for group: ").append(
                  groupEntity.getMoValue()).toString());
         }
      }
   }

   /**
    * Registers a fresh admin-view operation and marks it started with initStarted instead of init
    * and start, then completes it as error. For any other status syncOp stays null and nothing is
    * done.
    */
   private void completeBrokenSync(final Exception terminationFault, PrimaryGroupEntity groupEntity) throws Exception {
      SyncOperation syncOp = null;
      switch(SyncStatus.fromCode(groupEntity.getSyncStatus())) {
         case ONLINE_SYNC:
         case PENDING_ONLINE_SYNC_CLEANUP:
            syncOp = prepareForSyncConcurrent(groupEntity.getMoValue(), true, true);
            break;
         case OFFLINE_SYNC:
         case PENDING_OFFLINE_SYNC_CLEANUP:
            syncOp = prepareForSyncConcurrent(groupEntity.getMoValue(), false, true);
            break;
         default:
            break;
      }
      if (syncOp != null) {
         syncOp.initStarted();
         safeCompleteSyncOp(syncOp, State.error, terminationFault);
      }
   }

   /**
    * Does nothing when the group has no registered operation.
    */
   public void updateSyncOperationId(final String groupId, final String operationId) {
      SyncOperation sync = ongoingSyncs.get(groupId);
      if (sync == null) {
         return; // sync already ended
      }

      sync.setOperationId(operationId);
   }

   /**
    * Throws ManagedObjectNotFound for an unknown group and IllegalStateException when the group
    * has no VMs. Otherwise it converts the first VM's moid to a local reference.
    */
   @Transactional(readOnly = true)
   private ManagedObjectReference getReplicatedVmRef(final String groupMoid) {
      PrimaryGroupEntity groupEntity = primaryGroupRepo.find(groupMoid);
      if (groupEntity == null) throw new ManagedObjectNotFound(new MoRef(Group.class, groupMoid));

      List<PrimaryVirtualMachineEntity> vms = groupEntity.getPrimaryVirtualMachines();
      if (vms.isEmpty()) throw new IllegalStateException("no vms in the group");

      return moRefFactory.toLocalVc(VirtualMachine.class, vms.get(0).getVcVmMoId());
   }
}
