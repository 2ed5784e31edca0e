/*
 * Decides whether a recovery job that raised a timeout event has really stalled. If the job's last
 * task update or the remote site's last event poll is older than the event's limits, the running
 * recover workflow is failed with an OperationTimedOut fault. Otherwise an identical event is
 * scheduled again through TimeoutEventService. The cycle therefore repeats until progress stops,
 * the workflow is gone, or the group cannot be loaded.
 */
package com.vmware.hms.failback.recover;

import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.timeout.RecoverJobTimeoutEvent;
import com.vmware.hms.event.timeout.TimeoutEventService;
import com.vmware.hms.eventlog.EventPollingInfo;
import com.vmware.hms.recovery.RecoverJob;
import com.vmware.hms.recovery.RecoverJobRepository;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.vim.binding.hms.fault.OperationTimedOut;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.transaction.annotation.Transactional;

public class RecoverJobTimeoutEventHandler implements
      ApplicationListener<RecoverJobTimeoutEvent> {
   private final static Logger LOG = LoggerFactory
         .getLogger(RecoverJobTimeoutEventHandler.class);

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;

   @Autowired
   private RecoverJobRepository recoverJobRepository;

   @Autowired
   private ManagedObjectFactory managedObjectFactory;

   @Autowired
   private TimeoutEventService timeoutEventService;

   @Autowired
   private EventPollingInfo eventPollingInfo;

   @Override
   public void onApplicationEvent(RecoverJobTimeoutEvent event) {
      String groupMoId = event.getSecondaryGroupId();
      LOG.info("Handling timeout event for group " + groupMoId
            + ", task tag " + event.getTaskTag());
      // The event is re-queued only when both checks report no timeout, and the polling check is
      // skipped once the task-update check already reports one. Example: with a progress limit of
      // 60000 ms and the last update 45 s ago, the task check passes; with a poll limit of 60000
      // ms and the last poll 90 s ago, the polling check times out, so the workflow is failed.
      if (!timeoutSinceLastTaskUpdateHit(event.getTaskTag(),
            event.getProgressUpdateTimeout())
            && !timeoutSinceLastRemoteSitePolling(event.getRemoteSiteUuid(),
                  event.getPollEventsTimeout())) {
         relogEvent(event);
         return;
      }
      RecoverJob runningWorkflow = recoverJobRepository
            .getRecoverWorkflow(event.getTaskTag());
      // With no running workflow, handling ends without re-queuing, so this handler schedules
      // nothing further for the task tag.
      if (runningWorkflow == null) {
         LOG.info("No recovery workflow is running.");
         return;
      }

      SecondaryGroupImpl<?, ?> secondaryGroup = (SecondaryGroupImpl<?, ?>) managedObjectFactory
            .loadGroup(groupMoId);
      if (secondaryGroup == null) {
         LOG.info("Cannot find group with id " + groupMoId);
         return;
      }
      runningWorkflow.failWorkflow(new OperationTimedOut(
            "The operation with task tag " + event.getTaskTag()
                  + " has timed out.", event.getOperationName()),
            secondaryGroup);
   }

   /**
    * A null remote site counts as timed out. A site that has never polled counts as not timed out,
    * which leaves the decision to the task-update check alone.
    */
   private boolean timeoutSinceLastRemoteSitePolling(UUID callingSiteUuid,
         long delay) {
      if (callingSiteUuid == null) {
         return true;
      }
      Long lastEventPollTime = eventPollingInfo
            .getLastEventPollTime(callingSiteUuid);
      if (lastEventPollTime == null) {
         return false;
      }
      return hasTimedout(delay, lastEventPollTime);
   }

   private boolean timeoutSinceLastTaskUpdateHit(String taskTag, long delay) {
      Long lastTaskUpdate = recoverJobRepository.getLastTaskUpdate(taskTag);
      return hasTimedout(delay, lastTaskUpdate);
   }

   /**
    * A missing timestamp counts as timed out. The comparison is strict, so an elapsed time exactly
    * equal to delay is not yet a timeout.
    */
   private boolean hasTimedout(long delay, Long lastUpdateTime) {
      if (lastUpdateTime == null) {
         return true;
      }
      long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
      if (timeSinceLastUpdate > delay) {
         return true;
      }
      return false;
   }

   /**
    * Copies every field of the old event, including the schedule delay, so each re-check uses the
    * same interval and limits.
    */
   @Transactional
   private void relogEvent(RecoverJobTimeoutEvent event) {
      timeoutEventService.scheduleTimeoutEvent(
            new RecoverJobTimeoutEvent(
                  event.getScheduleDelay(),
                  event.getProgressUpdateTimeout(),
                  event.getPollEventsTimeout(),
                  event.getSecondaryGroupId(),
                  event.getTaskTag(),
                  event.getOperationName(),
                  event.getRemoteSiteUuid()
            ));
   }
}
