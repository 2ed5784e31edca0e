/*
 * Keeps an RPO violation tracker in step with per-group RPO violation events. At construction it
 * loads every primary group entity and seeds the tracker with them. Each event is then handled
 * under a lock keyed by the group id: the group's entity is loaded, its stored violation flag is
 * read, and the new RPO violation value is applied through PrimaryGroupImpl. After the lock, the
 * tracker receives the old and new flags. Events for groups with no entity never reach the
 * tracker.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.group.RpoViolationChangedEvent;
import com.vmware.hms.replication.PrimaryGroupImpl;
import com.vmware.hms.statistics.state.RpoViolationTracker;
import com.vmware.hms.util.GroupMoRef;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public class RpoViolationChangedEventHandler implements AsyncEventHandler<RpoViolationChangedEvent> {
   private static final Logger LOG =
         LoggerFactory.getLogger(RpoViolationChangedEventHandler.class);
   private final RpoViolationTracker rpoViolationTracker;
   private final PrimaryGroupRepository primaryGroupRepository;
   private final LocksManager lockManager;
   private final Executor executor;

   @Autowired
   public RpoViolationChangedEventHandler(
         RpoViolationTracker rpoViolationTracker,
         PrimaryGroupRepository primaryGroupRepository,
         LocksManager lockManager,
         @Qualifier("incomingEventHandlerThreadPool") Executor executor) {
      this.rpoViolationTracker = rpoViolationTracker;
      this.primaryGroupRepository = primaryGroupRepository;
      this.lockManager = lockManager;
      this.executor = executor;

      // Seeding runs once, before any event can be handled, so the tracker's starting state comes
      // from persisted groups rather than from events.
      List<PrimaryGroupEntity> primaryGroups = listPrimaryGroupEntities();
      rpoViolationTracker.initRpoViolations(primaryGroups);
   }

   @Override
   public CompletableFuture<Void> handleEvent(RpoViolationChangedEvent event) {
      if (LOG.isDebugEnabled()) {
         LOG.debug("handle " + event + " : begin");
      }

      // The remote moid serves both as the lock key and as the repository lookup key, so the two
      // always refer to the same group.
      String groupId = GroupMoRef.toRemoteMoid(event.getSourceId());
      // Any positive value counts as a violation; zero or a negative value means the group is not
      // in violation.
      boolean isGroupInRpoViolation = event.getRpoViolation() > 0;

      // Locking on groupId serializes handlers for the same group, so the read of the old flag and
      // the update cannot interleave with another event for that group.
      return lockManager
            .asyncExecuteLocked(
                  "RpoViolationChangedEventHandler.handleEvent(" + groupId + ")",
                  groupId,
                  () -> {
                     PrimaryGroupEntity primaryGroupEntity = findPrimaryGroupEntity(groupId);
                     if (primaryGroupEntity == null) {
                        if (LOG.isDebugEnabled()) {
                           LOG.debug(
                                 "handle " + event + " : rejected : " +
                                       "PrimaryGroupEntity[" + groupId + "] not found.");
                        }
                        // A null result is the signal for the following stage to skip the tracker
                        // update.
                        return null;
                     }

                     // This is read before rpoViolationChanged, so it holds the state from before
                     // this event.
                     boolean wasGroupInRpoViolation = primaryGroupEntity.isRpoViolation();
                     PrimaryGroupImpl primaryGroup =
                           PrimaryGroupImpl.create(
                                 primaryGroupEntity.getMoValue(),
                                 primaryGroupEntity.getDestinationSite().getUuid());
                     primaryGroup.rpoViolationChanged(event.getRpoViolation());
                     return wasGroupInRpoViolation;
                  },
                  executor)
            .thenAccept(
                  wasGroupInRpoViolationOpt -> {
                     // Null only when the group entity was not found inside the locked section.
                     if (wasGroupInRpoViolationOpt == null) {
                        return;
                     }
                     // For example, a stored flag of false and an event value of 5 (so true)
                     // reports a transition into violation; false and 0 reports no change.
                     rpoViolationTracker.onGroupRpoViolationChanged(
                           wasGroupInRpoViolationOpt,
                           isGroupInRpoViolation);
                     if (LOG.isDebugEnabled()) {
                        LOG.debug("handle " + event + " : end");
                     }
                  });
   }

   @Transactional(readOnly = true)
   List<PrimaryGroupEntity> listPrimaryGroupEntities() {
      return primaryGroupRepository.list();
   }

   @Transactional(readOnly = true)
   PrimaryGroupEntity findPrimaryGroupEntity(String groupId) {
      return primaryGroupRepository.find(groupId);
   }
}
