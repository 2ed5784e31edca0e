/*
 * Runs replica collection moves as tasks on the "sdrs-move-collection" executor, retrying failed
 * attempts until a deadline, and resumes stored unfinished moves once the datastore info map is
 * initialized. Both public entry points lead to the private handleMoveCollection, which builds a
 * TaskRunnable. That runnable may lock the secondary group, registers a MoveCollectionRecord with
 * the shared tracker, and loops on MoveCollection.go(). Each retry swaps a fresh record into the
 * tracker so that a cancellation of the previous attempt can be seen. On every exit the record is
 * removed and any lock is released.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.replication.events.DatastoreInfoMapInitializedEvent;
import com.vmware.hms.sdrs.entities.MoveCollectionRecord;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.sdrs.entities.VmMoveEntity;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.task.TaskFuture;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.vim.binding.hbr.replica.fault.GroupHasImage;
import com.vmware.vim.binding.hbr.replica.fault.InvalidSpec;
import com.vmware.vim.binding.hmsdrs.fault.CannotMoveAcrossHosts;
import com.vmware.vim.binding.hmsdrs.fault.DiskNotMovable;
import com.vmware.vim.binding.hmsdrs.fault.InvalidCollection;
import com.vmware.vim.binding.hmsdrs.fault.MoveCanceled;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is responsible for HMS to SDRS replication group move orchestration
 */
public class MoveCollectionHandler
   implements ApplicationListener<DatastoreInfoMapInitializedEvent> {

   private final Logger log = LoggerFactory.getLogger(MoveCollectionHandler.class);

   private final HmsTaskManager taskManager;

   private final MoveCollectionTracker moveCollectionTracker;

   private final SecondaryGroupRepository secondaryGroupRepo;

   private final VmMoveRepository vmMoveRepo;

   private final LocksManager lockManager;

   private final long moveReplicaVmRetryTimeoutMills;

   private final long retrySleepInterval;

   public MoveCollectionHandler(
      HmsTaskManager taskManager,
      MoveCollectionTracker moveCollectionTracker,
      SecondaryGroupRepository secondaryGroupRepo,
      VmMoveRepository vmMoveRepo,
      LocksManager lockManager,
      long moveReplicaVmRetryTimeoutSec) {
      this.taskManager = taskManager;
      this.moveCollectionTracker = moveCollectionTracker;
      this.secondaryGroupRepo = secondaryGroupRepo;
      this.vmMoveRepo = vmMoveRepo;
      this.lockManager = lockManager;
      // The timeout arrives in seconds and is kept in milliseconds; for example, 300 becomes
      // 300000.
      this.moveReplicaVmRetryTimeoutMills = 1000L * moveReplicaVmRetryTimeoutSec;
      // Retry pause is 10 seconds, capped by the whole timeout: a 5 s timeout gives 5000 ms, a 60
      // s timeout gives 10000 ms.
      this.retrySleepInterval = Math.min(10 * 1000L, moveReplicaVmRetryTimeoutMills);
   }

   /**
    * Delegates unchanged; allowCrossHostMove may be null, as the stored-entity path below passes
    * null.
    */
   public void moveCollection(ReplicaCollectionMoveSpec spec,
                              Boolean allowCrossHostMove,
                              boolean independentWorkflow,
                              boolean retryOnFailure,
                              Future<ManagedObjectReference> f) {
      handleMoveCollection(spec,
         allowCrossHostMove,
         independentWorkflow,
         retryOnFailure,
         f);
   }

   public void handleMoveCollection(VmMoveEntity vmMoveEntity, Future<ManagedObjectReference> f) {
      // Rebuilds the spec from the stored entity; the resumed move always runs as an independent
      // workflow with a null cross-host flag and the stored retry flag.
      ReplicaCollectionMoveSpec moveSpec = VmMoveEntityToSpecConverter.toSpec(vmMoveEntity);
      handleMoveCollection(
         moveSpec,
         null,
         true,
         vmMoveEntity.isRetryOnFailure(),
         f
      );
   }

   @Override
   public void onApplicationEvent(DatastoreInfoMapInitializedEvent event) {
      // Entities that retry on failure rerun the full move; the others are queued as an
      // SdrsSyncVirtualMachine task on "hms-main", whose BlockingFuture is not read here.
      List<VmMoveEntity> unfinishedMoveTasks = getUnfinishedMoveTasks();
      for (VmMoveEntity vmMoveEntity : unfinishedMoveTasks) {
         if (vmMoveEntity.isRetryOnFailure()) {
            log.debug("Scheduling move collection for group '{}'", vmMoveEntity.getGroupMoId());
            TaskFuture<ManagedObjectReference> taskFuture = new TaskFuture<>();
            handleMoveCollection(vmMoveEntity, taskFuture);
            // The completion callback only logs the outcome and changes no state.
            taskFuture.getTaskResultFuture().whenComplete((result, throwable) -> {
               if (throwable != null) {
                  log.error("Error occurred during move collection task for group '{}'.",
                     vmMoveEntity.getGroupMoId(), throwable);
               } else {
                  log.info("Move collection task for group '{}' completed successfully.",
                     vmMoveEntity.getGroupMoId());
               }
            });
         } else {
            taskManager.runTaskBuilder(new SdrsSyncVirtualMachine(vmMoveEntity, true, true))
               .name("Sync vm " + vmMoveEntity.getVmMoId())
               .future(new BlockingFuture<>())
               .executorId("hms-main")
               .run();
         }
      }
   }

   private void handleMoveCollection(
      final ReplicaCollectionMoveSpec spec,
      final Boolean allowCrossHostMove,
      final boolean independentWorkflow,
      final boolean retryOnFailure,
      final Future<ManagedObjectReference> f) {

      taskManager.runTaskBuilder(new TaskRunnable() {

         @Override
         public void go() throws Exception {
            task.setStateRunning();
            // The deadline is fixed once per task, so it bounds the whole retry window, not a
            // single attempt.
            long retryDeadline = System.currentTimeMillis() + moveReplicaVmRetryTimeoutMills;

            // Intermediate attempts run without cleanup only when retryOnFailure is true;
            // otherwise every attempt gets cleanup from the start.
            boolean cleanup = !retryOnFailure;
            // Stays null when no lock is taken, which the finally block checks before releasing.
            String locken = null;
            try {
               // Only the independent workflow locks the group, keyed by its mo value with a 15
               // minute timeout; a missing group fails the task before any record is added.
               if (independentWorkflow) {
                  SecondaryGroupEntity group = findGroupByHmsVmId(spec.getCollectionId());
                  if (group == null) {
                     throw new IllegalStateException("Group not found for collection " +
                        spec.getCollectionId());
                  }

                  locken = lockManager.lock(group.getMoValue(), 15L, TimeUnit.MINUTES);
               }

               MoveCollection moveCollection = new MoveCollection(spec,
                  allowCrossHostMove,
                  independentWorkflow,
                  cleanup,
                  task);

               // The record is registered before the first attempt, so the tracker holds the task
               // reference while the move runs.
               MoveCollectionRecord record =
                  new MoveCollectionRecord(spec, task._getRef(), moveCollection);
               moveCollectionTracker.addRecord(record);

               // The loop ends only by the return on success or by a throw.
               do {
                  try {
                     moveCollection.go();

                     task.updateProgress(100);
                     task.setStateSuccess();
                     return;
                  } catch (InvalidCollection | InvalidSpec | GroupHasImage |
                     CannotMoveAcrossHosts | MoveCanceled | DiskNotMovable unrecoverableException) {
                     log.error("Unrecoverable exception occurred during collection '{}' move, no sense to " +
                        "retry move operation with current spec.", spec.getCollectionId(),
                        unrecoverableException);
                     throw unrecoverableException;
                  } catch (Throwable t) {
                     // Example with a 300 s timeout and retryOnFailure true: failures before 300 s
                     // log and retry every 10 s; the first failure after 300 s sets cleanup and
                     // allows one last attempt; a failure after that is thrown. With
                     // retryOnFailure false, failures before the deadline are still retried, but
                     // the first failure after it is thrown.
                     if (System.currentTimeMillis() > retryDeadline) {
                        if (cleanup) {
                           throw t;
                        } else {
                           log.error("Timeout waiting for successful move collection task " +
                              "for '{}' has expired. Scheduling final retry attempt...", spec.getCollectionId(), t);
                           cleanup = true;
                        }
                     } else {
                        log.error("Error occurred when scheduling move collection '{}' task. Retrying...",
                           spec.getCollectionId(), t);
                     }

                     // Each retry gets a new MoveCollection that carries the current cleanup
                     // value, rather than reusing the failed one.
                     moveCollection = new MoveCollection(spec,
                        allowCrossHostMove,
                        independentWorkflow,
                        cleanup,
                        task);
                     record = new MoveCollectionRecord(spec, task._getRef(), moveCollection);

                     // Replace old record with the record related to the current retry attempt.
                     MoveCollectionRecord oldRecord = moveCollectionTracker.replaceRecord(record);
                     // A canceled previous operation ends the task with the last error instead of
                     // starting another attempt.
                     if (oldRecord != null && oldRecord.getOperation().isCanceled()) {
                        log.debug("Previous move collection operation for collection '{}' " +
                           "was cancelled, will not perform retry attempt.", spec.getCollectionId());
                        throw t;
                     }

                     log.debug("Sleeping for a {} mills before the next retry attempt.", retrySleepInterval);
                     // An interrupt during this sleep throws out of go, and the finally block
                     // still runs.
                     Thread.sleep(retrySleepInterval);
                  }
               } while (true);
            } finally {
               // Runs on success too, so the tracker never keeps a record for a finished task.
               moveCollectionTracker.removeRecord(spec.getCollectionId());

               // Releases only the lock this task took.
               if (independentWorkflow && locken != null) {
                  lockManager.release(locken);
               }
            }
         }

         @Override
         protected String getTaskInfo() {
            // Adds the move parameters to the base task description.
            return new StringBuilder(super.getTaskInfo())
               .append("; collectionId: ").append(spec.getCollectionId())
               .append("; allowCrossHostMove: ").append(allowCrossHostMove)
               .append("; retryOnFailure: ").append(retryOnFailure)
               .append("; independentWorkflow: ").append(independentWorkflow)
               .toString();
         }
      }).name("move-collection-" + spec.getCollectionId())
         .future(f)
         .executorId("sdrs-move-collection")
         .run();
   }

   @Transactional(readOnly = true)
   SecondaryGroupEntity findGroupByHmsVmId(String hmsVmMoId) {
      return secondaryGroupRepo.findGroupByHmsVmId(hmsVmMoId);
   }

   @Transactional(readOnly = true)
   List<VmMoveEntity> getUnfinishedMoveTasks() {
      // Touch the disk list so it is loaded within the transaction.
      return vmMoveRepo.list().stream().peek(moveEntity -> moveEntity.getDrmDisks().get(0)).collect(Collectors.toList());
   }
}
