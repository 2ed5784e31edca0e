/*
 * Reconfigures replication for every primary group tied to an HBR server when that server's
 * replication traffic address changes. handleEvent gets the server id from the event and loads the
 * group ids in a read-only transaction. For each group it starts locked, asynchronous work on the
 * "reconfigure" executor, and that work runs a reconfigure task. A shared counter and an error
 * reference join the per-group futures into one result. That result fails with the first error
 * seen.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AbstractEvent;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.hms.task.TaskRunnable;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Subclasses supply the logger through the constructor and the server id lookup that handleEvent
 * calls for their event type.
 */
public abstract class ReplicationAddressChangedEventHandler<E extends AbstractEvent<String>>
        implements AsyncEventHandler<E>, HbrServerIdExtractor<E> {
   final Logger LOG;

   @Autowired
   private HbrServerInfoRepository hbrServerInfoRepository;

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private LocksManager lockManager;

   @Autowired
   ManagedObjectFactory managedObjectFactory;

   @Autowired
   private HmsTaskManager taskManager;

   @Autowired
   protected ExecutorSelector executorSelector;

   ReplicationAddressChangedEventHandler(Logger log) {
      LOG = log;
   }

   @Override
   public CompletableFuture<Void> handleEvent(E event) {
      String hbrUuid = getHbrInfoEntityId(event);
      LOG.debug(event.getClass().getSimpleName()
                + " event received. Handle replication traffic address change event for HBR server [" + hbrUuid + "].");
      List<String> primaryGroupIds = loadGroupIdsForHbr(hbrUuid);
      // With no groups, the handler returns an already finished future and takes no locks and
      // starts no tasks.
      if (primaryGroupIds.isEmpty()) {
         return CompletableFuture.completedFuture(null);
      }
      CompletableFuture<Void> result = new CompletableFuture<>();
      // The counter starts at the number of groups, and whichever callback brings it to zero
      // completes the result. With three groups, the third completion to arrive finishes it, in
      // any order.
      AtomicInteger runningTasks = new AtomicInteger(primaryGroupIds.size());
      // compareAndSet keeps only the first failure. Later failures are logged but do not reach the
      // caller.
      AtomicReference<Throwable> firstErrorRef = new AtomicReference<>(null);
      Executor reconfigureExec = executorSelector.select("reconfigure");
      for (String groupId : primaryGroupIds) {
         // The operation name and the group id go to the locks manager, so the work of each group
         // runs through it separately on the reconfigure executor.
         CompletableFuture<Void> reconfigureFuture = lockManager
                  .asyncExecuteLocked(this.getClass().getSimpleName() + ".handleEvent(" + groupId + ")", groupId, () -> {
                     LOG.debug("Reconfigure HBR for primary group with moid: " + groupId);

                     TaskRunnable reconfigureGroupTask = new TaskRunnable() {
                        @Override
                        public void go() {
                           // The group is loaded inside the task, so its state is read only when
                           // the task actually runs.
                           PrimaryGroupImpl primaryGroup = (PrimaryGroupImpl) managedObjectFactory.loadGroup(groupId);
                           PrimaryGroupEntity groupEntity = (PrimaryGroupEntity) primaryGroup.getEntity();
                           HmsTask task = getTask();
                           LOG.debug("Switch HBR with task for group: " + groupEntity.getMoValue());
                           // The encryption setting passed along comes from the group's own stored
                           // entity.
                           primaryGroup.syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterWithTask(task,
                                    groupEntity.getLwdEncryption());
                        }
                        @Override
                        protected String getTaskInfo() {
                           // Adds the group and HBR ids to the task info so each task can be
                           // traced back to its event.
                           return new StringBuilder(super.getTaskInfo()).append("; groupMoId: ").append(groupId)
                                    .append("; hbrUuid: ").append(hbrUuid).toString();
                        }
                     };

                     // run() returns inside the locked callback, so the group's future settles
                     // only after the task finishes.
                     taskManager.runSyncTaskBuilder(reconfigureGroupTask).name("Reconfigure group").
                             typeId("ReconfigureReplicationTask").run();
                  }, reconfigureExec);
         reconfigureFuture.whenComplete((reconfigureResult, reconfigureErr) -> {
            if (reconfigureErr != null) {
               LOG.debug("Unable to reconfigure group {}.", groupId, reconfigureErr);
               firstErrorRef.compareAndSet(null, reconfigureErr);
            }
            // Every group decrements once, failed or not, so the result cannot hang on a failure.
            if (runningTasks.decrementAndGet() == 0) {
               Throwable t = firstErrorRef.get();
               if (t == null) {
                  result.complete(null);
               } else {
                  result.completeExceptionally(t);
               }
            }
         });
      }
      // thenAccept skips the log line when the result fails, so the message appears only on full
      // success.
      return result.thenAccept((unused) -> LOG.debug("Finish handling replication traffic address change event."));
   }

   @Transactional(readOnly = true)
   List<String> loadGroupIdsForHbr(final String hbrUuid) {
      // Unknown HBR servers have no primary groups to reconfigure
      HbrServerInfoEntity hbrServerInfo = hbrServerInfoRepository.find(hbrUuid);
      // A missing server entity ends the method before the group query runs.
      if (hbrServerInfo == null) {
         return Collections.emptyList();
      }
      return primaryGroupRepository.findGroupIdsForHbrServer(hbrUuid);
   }
}
