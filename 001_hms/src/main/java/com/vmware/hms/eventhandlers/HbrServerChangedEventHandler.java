/*
 * Reacts to a change of replication server for a primary group by running a "Move group" task that
 * pulls the source-site configuration from the target site and reconfigures the HBR filter.
 * handleEvent first drops events that already carry a task ID or lack a new HBR UUID. It then maps
 * the event's source ID to the remote group MoID and uses that as the key for asyncExecuteLocked.
 * Inside that call the PrimaryGroupEntity is looked up, and both the task's go method and its
 * getTaskInfo read from that entity.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.HmsTask;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.HbrServerChangedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class HbrServerChangedEventHandler
      extends AbstractAsyncEventHandlerMixin
      implements AsyncEventHandler<HbrServerChangedEvent> {

   private static final Logger LOG = LoggerFactory.getLogger(HbrServerChangedEventHandler.class);

   @Autowired
   private PrimaryGroupRepository primaryGroupRepository;

   @Autowired
   private HmsTaskManager taskManager;

   @Override
   public CompletableFuture<Void> handleEvent(HbrServerChangedEvent event) {

      // A task ID means a workflow produced this event and already acted on it, so the future
      // completes at once and nothing is done.
      if (event.getTaskId() != null) {
         LOG.warn("handle " + event + " : rejected : it's already handled"
                     + " by workflow with task ID " + event.getTaskId());
         return CompletableFuture.completedFuture(null);
      }

      String newHbrUuid = event.getHbrUuid();
      // The new UUID never reaches the reconfiguration call: it only gates the handler here and is
      // reported in the task info.
      if (newHbrUuid == null) {
         LOG.warn("handle " + event + " : rejected :"
                     + " null was specified for new HBR UUID.");
         return CompletableFuture.completedFuture(null);
      }

      LOG.debug("handle " + event + " : begin");

      String groupId = GroupMoRef.toRemoteMoid(event.getSourceId());
      return asyncExecuteLocked(groupId, () -> {

         PrimaryGroupEntity groupEntity =
            primaryGroupRepository.find(groupId);

         // An unknown group ends the locked body early, so no task is created and the future still
         // completes normally.
         if (groupEntity == null) {
            LOG.warn("handle " + event + " : rejected : "
                        + PrimaryGroupEntity.class.getSimpleName()
                        + "[" + groupId + "] not found.");
            return;
         }

         // The anonymous task captures groupEntity and newHbrUuid from the enclosing lambda and
         // reads the entity's MoID, destination site and encryption setting only when go or
         // getTaskInfo runs.
         TaskRunnable moveGroupTask = new TaskRunnable() {
            @Override
            public void go() {
               PrimaryGroupImpl primaryGroup = PrimaryGroupImpl
                  .create(groupEntity.getMoValue(),
                           groupEntity.getDestinationSite().getUuid());
               HmsTask task = getTask();
               primaryGroup.syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilterWithTask(
                  task,
                  groupEntity.getLwdEncryption());
            }

            @Override
            protected String getTaskInfo() {
               return super.getTaskInfo()
                  + "; groupMoId: " + groupEntity.getMoValue()
                  + "; hbrUuid: " + newHbrUuid
                  + "; lwdEncryption: " + groupEntity.getLwdEncryption();
            }
         };

         // The task is built and run inside the locked body, so the end log in thenAccept comes
         // after run returns.
         taskManager.runSyncTaskBuilder(moveGroupTask)
            .name("Move group")
            .typeId("MoveToVrServerTask")
            .run();

      }).thenAccept((ignored) -> {
         LOG.debug("handle " + event + " : end");
      });
   }
}
