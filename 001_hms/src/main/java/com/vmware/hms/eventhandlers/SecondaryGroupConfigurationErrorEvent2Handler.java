/*
 * Applies a configuration state and error reported by the secondary site to the matching
 * primary-site group. handleEvent maps the secondary group moid to the primary one with
 * GroupMoRef.toRemoteMoid and runs handleGroupLocked under that key. handleGroupLocked loads the
 * primary group, parses the state name and passes both to processUpdateFromSecondary. That method
 * accepts the update only if the primary group is ok or already holds an error type the secondary
 * may report. It then swaps the fault, sets the state, logs a
 * PrimaryGroupConfigurationStateUpdatedEvent, and requests issue recalculation and a change
 * notification.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.group.PrimaryGroupConfigurationStateUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent2;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Group.CommonInfo.ConfigurationState;
import com.vmware.vim.binding.hms.fault.datastore.ReplicaDatastoreNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SecondaryGroupConfigurationErrorEvent2Handler extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<SecondaryGroupConfigurationErrorEvent2> {

   // List of primary site configuration errors which can be reported by the
   // secondary
   private static final Class<?>[] SECONDARY_SITE_CONFIG_ERRORS_CLASSES = {
      ReplicaDatastoreNotFound.class,
   };

   private static final Logger log =
      LoggerFactory.getLogger(SecondaryGroupConfigurationErrorEvent2Handler.class);

   @Autowired
   private PrimaryGroupRepository groupRepository;

   @Autowired
   private FaultRepository faultRepository;

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   private EventService eventService;

   @Override
   public CompletableFuture<Void> handleEvent(
         SecondaryGroupConfigurationErrorEvent2 event) {
      log.info("Handling event: {}", event);
      // Locking on the translated moid rather than the event's own moid keys the work to the
      // primary group that is actually modified.
      final String primaryGroupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
      return asyncExecuteLocked(
         primaryGroupMoId, () -> {
            handleGroupLocked(primaryGroupMoId, event);
         });
   }

   /**
    * A primary group that is in error for its own reasons, or in error with no stored fault,
    * ignores the secondary's report, so a local error is not masked by it.
    */
   void processUpdateFromSecondary(PrimaryGroupEntity groupEntity,
      ConfigurationState secondaryConfigState,
      Exception secondaryConfigError) {

      FaultEntity originalGroupFault = groupEntity.getConfigurationError();
      boolean handleUpdateFromSecondary = false;
      if (ConfigurationState.ok.equals(groupEntity.getConfigurationState())) {
         handleUpdateFromSecondary = true;
      } else if (ConfigurationState.error.equals(groupEntity.getConfigurationState())) {
         Exception configurationError =
            (originalGroupFault != null) ? originalGroupFault.getException() : null;
         for (Class<?> configErrorClass : SECONDARY_SITE_CONFIG_ERRORS_CLASSES) {
            // isInstance returns false for null, so an error state without a fault entity is never
            // updated from the secondary.
            if (configErrorClass.isInstance(configurationError)) {
               handleUpdateFromSecondary = true;
               break;
            }
         }
      }

      if (!handleUpdateFromSecondary) {
         return;
      }

      switch (secondaryConfigState) {
         case error:
            // An error report without an exception keeps the existing fault but still sets the
            // state to error below.
            if (secondaryConfigError != null) {
               FaultEntity configurationErrorEntity = new FaultEntity(secondaryConfigError);
               groupEntity.setConfigurationError(configurationErrorEntity);
               // The new fault is attached before the old entity is removed, so the group is never
               // left pointing at a deleted fault.
               if (originalGroupFault != null) {
                  faultRepository.removeOrLogWarning(originalGroupFault, log);
               }
            }
            break;
         case ok:
            // An ok report clears the fault; for example, a primary in error with
            // ReplicaDatastoreNotFound returns to ok with no error.
            groupEntity.setConfigurationError(null);
            if (originalGroupFault != null) {
               faultRepository.removeOrLogWarning(originalGroupFault, log);
            }
            break;
         // Any other reported state changes only the state, and the current fault stays attached.
         default:
      }
      // This runs for every accepted report, so the primary state always ends up equal to the
      // secondary's.
      groupEntity.setConfigurationState(secondaryConfigState);

      // The event carries the state and error read back from the entity, so it reflects the
      // changes made above.
      eventService.logEvent(
         new PrimaryGroupConfigurationStateUpdatedEvent(
            groupEntity.getMoValue(),
            groupEntity.updateAggregateVersion(),
            groupEntity.getDestinationSite().getUuid().toString(),
            groupEntity.getEventPartitionId(),
            groupEntity.getConfigurationState().name(),
            groupEntity.getConfigurationError() != null ?
               groupEntity.getConfigurationError().getException() : null));

      ManagedObjectReference groupRef = new MoRef(Group.class, groupEntity.getMoValue());
      issueCalcRequestRepository.logIssueCalcRequest(groupRef);
      changeMonitor.onObjectChange(groupRef, ChangeRecord.ChangeType.update);
   }

   @Transactional
   void handleGroupLocked(
         String primaryGroupMoId, SecondaryGroupConfigurationErrorEvent2 event) {
      PrimaryGroupEntity groupEntity =
         groupRepository.find(primaryGroupMoId);
      if (groupEntity == null) {
         log.info("Group '{}' not found", primaryGroupMoId);
         return;
      }

      // valueOf throws IllegalArgumentException for a name that is not a ConfigurationState
      // constant and NullPointerException for null, so a bad state name fails before anything is
      // changed.
      ConfigurationState secondaryConfigState =
         ConfigurationState.valueOf(event.getConfigState());

      processUpdateFromSecondary(groupEntity,
         secondaryConfigState, event.getConfigError());
   }
}
