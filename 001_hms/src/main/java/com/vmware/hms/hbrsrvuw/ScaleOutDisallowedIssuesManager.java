/*
 * Keeps one site issue per hbrsrvuw whose esx host is tagged disallowed, and keeps the last error
 * of each scale-out replication group in step with that issue. The decommission callbacks create
 * or remove the issue and its fault inside the caller's transaction. They then schedule a sync for
 * each affected group: after the configured timeout when an issue appears, and at once when one is
 * removed. start() runs the same reconciliation once. Each group sync runs under a lock keyed by
 * the group MoId, and groupOperationMap keeps only the newest sync future per group.
 */
package com.vmware.hms.hbrsrvuw;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.IssueEntity;
import com.vmware.hms.db.entities.ManagedObjectEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.vim.binding.hms.Issue;
import com.vmware.vim.binding.hms.fault.HbrsrvuwHostDisallowedFault;
import com.vmware.vim.binding.hms.fault.ScaleOutReplicationHostDisallowedFault;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Handles {@link com.vmware.vim.binding.hms.fault.HbrsrvuwHostDisallowedFault} failure.
 */
public class ScaleOutDisallowedIssuesManager {
   private static final Logger log = LoggerFactory.getLogger(ScaleOutDisallowedIssuesManager.class);

   private final IssueRepository issueRepository;
   private final FaultRepository faultRepository;
   private final LocksManager locksManager;
   private final SecondaryGroupRepository secondaryGroupRepository;
   private final ScheduledExecutorService scheduledExecutor;
   private final long scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs;
   /**
    * Group MoId to its newest sync future; each new sync for a group replaces and cancels the
    * previous entry.
    */
   private final Map<String, Future<?>> groupOperationMap = new ConcurrentHashMap<>();

   public ScaleOutDisallowedIssuesManager(
            IssueRepository issueRepository,
            FaultRepository faultRepository,
            LocksManager locksManager,
            SecondaryGroupRepository secondaryGroupRepository,
            ScheduledExecutorService scheduledExecutor,
            long scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs) {
      this.issueRepository = issueRepository;
      this.faultRepository = faultRepository;
      this.locksManager = locksManager;
      this.secondaryGroupRepository = secondaryGroupRepository;
      this.scheduledExecutor = scheduledExecutor;
      this.scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs = scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs;
   }

   // Resyncs the error state of all scale out groups on the given hbrsrvuw
   private void clearScaleOutGroupsFault(UUID hbrUuid) {
      // Groups are chosen by hbrsrvuw UUID instead of by issue, because the issue row has just
      // been removed and the issue query would no longer find them.
      Collection<String> replicationsOnHbr = getReplicationsByHbrsrvuws(hbrUuid);
      // no delay means execute as soon as possible
      scheduleGroupSync(replicationsOnHbr, /* delayInSeconds */ 0);
   }

   @Transactional(readOnly = true)
   Collection<String> getReplicationsByHbrsrvuws(UUID hbrUuid) {
      Collection<SecondaryGroupEntity> groups = secondaryGroupRepository.findScaleOutGroupsByHbrsrvuws(Set.of(hbrUuid));
      return groups.stream().map(ManagedObjectEntity::getMoValue).collect(Collectors.toList());
   }

   public void start() {
      // A second call only logs and returns, so the startup reconciliation is scheduled once per
      // instance.
      if (started) {
         log.warn("Already started.");
         return;
      }
      log.info("Starting...");
      // A delay of zero makes scheduleGroupSync start every sync on the calling thread instead of
      // the scheduled executor.
      calculateScaleOutGroupFaults(/* delayInSeconds */ 0);
      started = true;
      log.info("Started.");
   }

   // groups for which error should be cleared or changed
   private void calculateScaleOutGroupFaults(long delayInSeconds) {
      Collection<String> replications = getReplicationsToSync();
      scheduleGroupSync(replications, delayInSeconds);
   }
   
   @Transactional(readOnly = true)
   Collection<String> getReplicationsToSync() {
      // Groups on a disallowed hbrsrvuw may need the fault set, and groups already holding it may
      // need it cleared; doGroupSync decides which.
      Collection<String> groupsOnDisallowedHbrs = issueRepository.findReplicationsByHbrIssueType(
            "hbrsrvuwDisallowedIssue");
      // update errors for all scale out groups that have ScaleOutReplicationHostDisallowedFault
      Collection<String> groupsWithFault = secondaryGroupRepository.findReplicationsByLastGroupError(ScaleOutReplicationHostDisallowedFault.class);
      // The set merges the two queries, so a group found by both is synced once.
      Set<String> replications = new HashSet<String>();
      replications.addAll(groupsOnDisallowedHbrs);
      replications.addAll(groupsWithFault);
      return replications;
   }

   //
   // Site issue management
   //

   @Transactional(propagation = Propagation.MANDATORY)
   public void onAutoDecommissionDisallowedHbrsrvuw(HbrServerEntity entity) {
      // MANDATORY propagation requires an active caller transaction, which the issue and fault
      // rows are written in.
      calculateHbrsrvuwDisallowedIssue(entity, true);
   }

   @Transactional(propagation = Propagation.MANDATORY)
   public void onAutoUnDecommissionHbrsrvuw(HbrServerEntity entity) {
      calculateHbrsrvuwDisallowedIssue(entity, false);
   }

   private void calculateHbrsrvuwDisallowedIssue(HbrServerEntity entity, boolean disallowed) {
      Collection<IssueEntity> activeIssues = issueRepository.findAllForObject(
            entity.getMoValue(),
            "hbrsrvuwDisallowedIssue"
            );
      // Only the first active issue is used; on removal, only that one and its fault are deleted.
      IssueEntity existingIssue = activeIssues.isEmpty() ?
            null : activeIssues.iterator().next();
      // Both branches are idempotent. Disallowed with an issue already present, or allowed with no
      // issue, changes nothing and schedules no sync.
      if (disallowed && existingIssue == null) {
         log.debug("Creating site issue for hbrsrvuw '{}' since host '{}' was tagged as disallowed.", entity.getMoValue(), entity.getHostId());
         // create new site issue
         IssueEntity issue = new IssueEntity();
         issue.setTargetObjectType("HbrServer");
         issue.setTargetObjectMoId(entity.getMoValue());
         issue.setTargetObjectName(entity.getServerName());
         issue.setTriggeredTime(Calendar.getInstance());
         issue.setIssueType("hbrsrvuwDisallowedIssue");
         issue.setSeverity(Issue.Severity.error.name());
         HbrsrvuwHostDisallowedFault fault = new HbrsrvuwHostDisallowedFault();
         fault.setOriginalMessage(String.format("Hbrsrvuw '%s' esx host '%s' was tagged with 'disallowed' tag.", entity.getMoValue(), entity.getHostId()));
         fault.setHbrsrvuwId(entity.getMoValue());
         fault.setHostId(entity.getHostId());
         // The fault is stored before the issue so that the issue points at a persisted fault.
         FaultEntity faultEntity = new FaultEntity(fault);
         faultRepository.create(faultEntity);
         issue.setFault(faultEntity);
         issueRepository.create(issue);
         // will try to update group faults after the configured timeout
         calculateScaleOutGroupFaults(scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs);
      } else if (!disallowed && existingIssue != null) {
         log.debug("Removing site issue for hbrsrvuw '{}' since disallowed tag was removed from host '{}'.", entity.getMoValue(), entity.getHostId());
         // remove issue because disallowed tag was removed from esx
         // remove fault
         faultRepository.remove(existingIssue.getFault());
         // remove issue
         issueRepository.remove(existingIssue);
         // update group errors for the groups on this hbrsrvuw once the removal is committed
         TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
               clearScaleOutGroupsFault(entity.getUuid());
            }
         });
      }
   }

   /**
    * Schedules specified groups for sync.
    */
   private void scheduleGroupSync(Collection<String> groups, long delayInSeconds) {
      for (String groupMoId : groups) {
         // compute runs atomically per key, so replacing the previous future and mapping the new
         // one cannot interleave with another sync for the same group.
         Runnable task = () -> groupOperationMap.compute(groupMoId, (key, prevFuture) -> {
            if (prevFuture != null) {
               // cancel(false) asks for no interruption, so it does not interrupt work that has
               // already started.
               prevFuture.cancel(false);
            }
            CompletableFuture<Void> future = syncGroup(groupMoId);
            // The two-argument remove deletes the entry only while it still maps to this future,
            // so a finishing old sync cannot evict a newer one.
            future.whenComplete((value, ex) -> groupOperationMap.remove(groupMoId, future));
            return future;
         });

         // With a delay, the map entry and the cancel of the previous sync happen only when the
         // scheduled task fires, not when it is scheduled.
         if (delayInSeconds > 0) {
            scheduledExecutor.schedule(task, delayInSeconds, TimeUnit.SECONDS);
         } else {
            task.run();
         }
      }
   }

   private CompletableFuture<Void> syncGroup(String groupMoId) {
      // The lock name and key both carry the group MoId, so syncs for different groups do not
      // block each other.
      return locksManager.asyncExecuteLocked(
               "HbrsrvuwMonitor.syncGroup[" + groupMoId + "]",
               groupMoId,
               () -> doGroupSync(groupMoId),
               scheduledExecutor, 10, TimeUnit.SECONDS);
   }

   private Void doGroupSync(String groupMoId) {
      log.debug("Synchronizing group '{}' disallowed hbrsrvuw error state.", groupMoId);
      SecondaryGroupEntity group = getGroup(groupMoId);
      if (group == null) {
         log.warn("Couldn't find secondary group with id '{}'.", groupMoId);
         return null;
      }
      // Read once before the branch; both setting and clearing depend on whether an error is
      // already present.
      Exception lastGroupError = group.getLastGroupError();
      if (group.getHbrServer() != null && isHbrsrvuwDisallowed(group.getHbrServer().getMoValue())) {
         // Any existing error is left in place, including this fault from an earlier sync, so
         // repeated syncs do not overwrite it.
         if (lastGroupError != null) {
            log.debug("Group '{}' error is already set, will not override it.", group.getMoValue());
            return null;
         }
         log.debug("Setting '{}' for the group '{}'.", ScaleOutReplicationHostDisallowedFault.class.getSimpleName(), groupMoId);
         HbrServerEntity hbrServer = group.getHbrServer();
         ScaleOutReplicationHostDisallowedFault fault = new ScaleOutReplicationHostDisallowedFault();
         fault.setGroupMoId(group.getMoValue());
         fault.setGroupName(group.getName());
         fault.setHbrsrvuwId(hbrServer != null ? hbrServer.getMoValue() : null);
         String message = String.format("Group '%s' is configured on hbrsrvuw that is hosted on disallowed esx '%s'.", group.getMoValue(), hbrServer != null ? hbrServer.getHostId() : null);
         fault.setDetails(message);
         fault.setMessage(message);
         // The error change goes through SecondaryGroupImpl rather than by setting a field on the
         // entity.
         SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(group);
         secondaryGroup.onLastGroupErrorChanged(fault);
      } else {
         // When the host is allowed and the group has no error, nothing needs clearing.
         if (lastGroupError == null) {
            log.debug("Group '{}' error is not set.", group.getMoValue());
            return null;
         }
         // Only the disallowed fault set above is cleared; errors of any other type are kept.
         if (!(lastGroupError instanceof ScaleOutReplicationHostDisallowedFault)) {
            log.debug("Group '{}' error type is '{}', cannot clear group error.",
                  group.getMoValue(), lastGroupError.getClass().getName());
            return null;
         }
         log.debug("Cleaning '{}' for group '{}'.", ScaleOutReplicationHostDisallowedFault.class.getSimpleName(), group.getMoValue());
         SecondaryGroupImpl<?, ?> secondaryGroup = SecondaryGroupImpl.create(group);
         secondaryGroup.onLastGroupErrorChanged(null);
      }
      // Returning Void lets this method serve as the lambda body for asyncExecuteLocked.
      return null;
   }

   @Transactional(readOnly = true)
   SecondaryGroupEntity getGroup(String groupMoId) {
      SecondaryGroupEntity group = secondaryGroupRepository.find(groupMoId);
      if (group == null) {
         return null;
      }
      // The two lookups below load the last error and the source site within this read-only
      // transaction, before doGroupSync uses the group.
      Exception error = group.getLastGroupError();
      if (error != null) {
         error.getStackTrace(); // make sure we fetch
      }
      group.getSourceSite().getUuid(); // do fetch
      return group;
   }

   @Transactional(readOnly = true)
   boolean isHbrsrvuwDisallowed(String hbrMoId) {
      Collection<IssueEntity> disallowedIssues = issueRepository.findAllForObject(
            hbrMoId, "hbrsrvuwDisallowedIssue");
      // Any active disallowed issue counts. The same issue query drives creation and removal, so
      // the issue row is the only source for this check.
      return !disallowedIssues.isEmpty();
   }

   /**
    * Set only after the first reconciliation has been scheduled. It is volatile so that a start()
    * on another thread sees it.
    */
   private volatile boolean started = false;
}
