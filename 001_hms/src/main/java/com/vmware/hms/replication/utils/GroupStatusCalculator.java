/*
 * Derives a secondary group's status from its stored state and publishes the result as an event.
 * calculate checks conditions in a fixed order of precedence: recovered, then any error, then
 * recovery in progress, moving, configuring and paused. Only when none of these hold does it map
 * the replication state to a status. Two of those mappings also query repositories: pending
 * encryption issues for a passive group, and whether an instance exists for opened or full-sync
 * groups. calculateAndUpdateGroupStatus stores the result on the entity and then emits the event.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.GroupInstanceRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.SecondaryGroupStatusUpdatedEvent;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Group.IssueType;
import com.vmware.vim.binding.hms.Group.Status;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class GroupStatusCalculator {
   protected static final Logger log = LoggerFactory.getLogger("hms.replication.statusCalculator");
   @Autowired
   private GroupInstanceRepository groupInstanceRepository;
   @Autowired
   private EventService eventService;
   @Autowired
   private IssueRepository issueRepository;

   /**
    * The caller must persist the entity; only the status field is set here, and the event is
    * logged in the same call.
    */
   public Group.Status calculateAndUpdateGroupStatus(SecondaryGroupEntity entity) {
      Group.Status newStatus = calculate(entity, this.groupInstanceRepository, this.issueRepository);
      entity.setGroupStatus(newStatus);
      this.updateRemoteGroupStatus(newStatus, entity);
      return newStatus;
   }

   /**
    * With MANDATORY propagation, a call through a Spring proxy fails unless a transaction is
    * already active, so the event is recorded inside the caller's transaction.
    */
   @Transactional(
      propagation = Propagation.MANDATORY
   )
   public void updateRemoteGroupStatus(Group.Status newStatus, SecondaryGroupEntity entity) {
      log.trace(new StringBuilder("Entering GroupStatusCalculator::updateRemoteGroupStatus for group: ").append(entity.getMoValue()).append(" and new status: ").append(newStatus).toString());
      // updateAggregateVersion is invoked once per event, and its result is sent with the group
      // id, source site UUID, partition id and status name.
      this.eventService.logEvent(new SecondaryGroupStatusUpdatedEvent(entity.getMoValue(), entity.updateAggregateVersion(), entity.getSourceSite().getUuid().toString(), entity.getEventPartitionId(), newStatus.name()));
   }

   private static Status calculate(SecondaryGroupEntity entity, GroupInstanceRepository groupInstanceRepository, IssueRepository issueRepository) {
      Status newStatus = Group.Status.unknown;
      // Errors are collected up front but rank below recovery. For example, a recovered group with
      // a configuration error still reports recovered.
      boolean hasErrors = entity.getConfigurationError() != null || entity.getConfigurationState() == Group.CommonInfo.ConfigurationState.error || entity.getLastGroupError() != null;
      if (entity.isAlreadyRecovered()) {
         newStatus = Group.Status.recovered;
      } else if (hasErrors) {
         newStatus = Group.Status.error;
      } else if (entity.getRecoveryState() == Group.Recovery.RecoveryState.inprogress) {
         newStatus = Group.Status.recovering;
      } else if (entity.isMoved()) {
         newStatus = Group.Status.moving;
      } else if (entity.getConfigurationState() == Group.CommonInfo.ConfigurationState.inprogress) {
         newStatus = Group.Status.configuring;
      } else if (entity.isPaused()) {
         newStatus = Group.Status.paused;
      } else {
         switch(entity.getState()) {
         case passive:
            // A passive group with any open issue of type lwdEncryptionNotApplied reports error
            // instead of notActive.
            if (hasLwdSupportIssue(entity, issueRepository)) {
               newStatus = Group.Status.error;
            } else {
               newStatus = Group.Status.notActive;
            }
            break;
         case opened:
            // Without an instance the group has never finished a sync, so opened and fullsync both
            // fall back to initialFullSync.
            if (hasInstance(entity, groupInstanceRepository)) {
               newStatus = Group.Status.OK;
            } else {
               newStatus = Group.Status.initialFullSync;
            }
            break;
         case fullsync:
            if (!hasInstance(entity, groupInstanceRepository)) {
               newStatus = Group.Status.initialFullSync;
            } else {
               newStatus = Group.Status.fullSync;
            }
            break;
         case lwd:
            newStatus = Group.Status.sync;
            break;
         case prune:
            newStatus = Group.Status.sync;
            break;
         case diskresize:
            newStatus = Group.Status.diskResizing;
            break;
         default:
            newStatus = Group.Status.unknown;
         }
      }

      return newStatus;
   }

   private static boolean hasLwdSupportIssue(SecondaryGroupEntity entity, IssueRepository issueRepository) {
      Collection<IssueEntity> lwdSupportIssues = issueRepository.findAllForObject(entity.getMoValue(), IssueType.lwdEncryptionNotApplied.name());
      return !lwdSupportIssues.isEmpty();
   }

   /**
    * The entity's own flag is checked first, and the repository is queried only when that flag is
    * false.
    */
   public static boolean hasInstance(SecondaryGroupEntity entity, GroupInstanceRepository instanceRepo) {
      return entity.hasInstance() || instanceRepo.hasGroupInstances(entity.getMoValue());
   }
}
