/*
 * Reacts to a secondary-site datastore being removed by finding which replica files of one
 * secondary group lived on it, then recording a ReplicaDatastoreNotFound configuration fault for
 * that group. handleEvent queues the work through asyncExecuteLocked, keyed by the group moid.
 * handleGroupLocked then walks every VM and, through handleVm and handleDisk, every disk,
 * collecting the destination datastore uuid that matched the removed moid. When a uuid is found,
 * checkAndUpdateConfigurationError creates the fault or merges the uuid into the existing one.
 * Only if that changed something is a SecondaryGroupConfigurationErrorEvent2 logged and status and
 * issues recalculated; a change notification is sent either way.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.IssueCalcRequestRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.EventService;
import com.vmware.hms.event.SecondaryDatastoreRemovedEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent2;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.Group.CommonInfo.ConfigurationState;
import com.vmware.vim.binding.hms.fault.datastore.ReplicaDatastoreNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SecondaryDatastoreRemovedEventHandler extends AbstractAsyncEventHandlerMixin
   implements AsyncEventHandler<SecondaryDatastoreRemovedEvent> {

   private static final Logger log =
      LoggerFactory.getLogger(SecondaryDatastoreRemovedEventHandler.class);

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   private EventService eventService;

   @Autowired
   private SecondaryGroupRepository groupRepository;

   @Autowired
   private FaultRepository faultRepository;

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private GroupStatusCalculator statusCalculator;

   @Override
   public CompletableFuture<Void> handleEvent(SecondaryDatastoreRemovedEvent event) {
      log.info("Handling event: {}", event);
      // The locked execution is keyed on the group moid, so all work for this event runs under the
      // same key as other handlers that use that group's moid.
      return asyncExecuteLocked(
         event.getGroupMoid(), () -> {
            handleGroupLocked(event);
         });
   }

   @Transactional
   private void handleGroupLocked(SecondaryDatastoreRemovedEvent event) {
      SecondaryGroupEntity groupEntity =
         groupRepository.find(event.getGroupMoid());
      // A group that is already gone when the event runs is logged and skipped, and nothing else
      // is touched.
      if (groupEntity == null) {
         log.info("Group '{}' not found", event.getGroupMoid());
         return;
      }

      // When several VMs match, the last non-null uuid wins, so only one uuid reaches the fault
      // even if the matches report different uuids.
      String removedDatastoreUuid = null;
      for (VirtualMachineEntity vmEntity: groupEntity.getVirtualMachines()) {
         String vmRemovedDatastoreUuid = handleVm(event, vmEntity);
         if (vmRemovedDatastoreUuid != null) {
            removedDatastoreUuid = vmRemovedDatastoreUuid;
         }
      }
      // No VM or disk used the removed datastore, so the group is left unchanged and no change
      // notification is sent.
      if (removedDatastoreUuid == null) {
         return;
      }
      updatePrimaryGroupAndRecalculateIssues(groupEntity, removedDatastoreUuid);
   }


   /**
    * Called only once a removed datastore uuid has been found. The event, the status recalculation
    * and the issue request are issued only when the fault was created or gained a new uuid. The
    * change notification at the end goes out on every call.
    */
   private void updatePrimaryGroupAndRecalculateIssues(SecondaryGroupEntity groupEntity, String removedDatastoreUuid) {
      ManagedObjectReference groupRef =
         new MoRef(Group.class, groupEntity.getMoValue());
      if (checkAndUpdateConfigurationError(groupEntity, removedDatastoreUuid)) {
         FaultEntity configFaultEntity = groupEntity.getConfigurationError();
         // The fault was just set by checkAndUpdateConfigurationError, so this is the new
         // ReplicaDatastoreNotFound. The null check only guards the event payload.
         Exception configError = (configFaultEntity != null) ? configFaultEntity.getException() : null;
         eventService.logEvent(
            new SecondaryGroupConfigurationErrorEvent2(
               groupEntity.getMoValue(),
               groupEntity.updateAggregateVersion(),
               groupEntity.getSourceSite().getUuid().toString(),
               groupEntity.getEventPartitionId(),
               groupEntity.getConfigurationState().name(),
               configError));
         statusCalculator.calculateAndUpdateGroupStatus(groupEntity);
         issueCalcRequestRepository.logIssueCalcRequest(groupRef);
      }
      changeMonitor.onObjectChange(groupRef, ChangeRecord.ChangeType.update);
   }

   private String handleVm(SecondaryDatastoreRemovedEvent event, VirtualMachineEntity vmEntity) {
      String removedDatastoreUuid = null;
      // The event's moid is the receiver of equals, so a VM with no config-files moid simply fails
      // to match.
      if (event.getDatastoreMoid().equals(vmEntity.getConfigFilesDatastoreMoid())) {
         removedDatastoreUuid = vmEntity.getDestinationConfigFilesDatastoreUuid();
      }

      // A matching disk overrides the config-files match. For example, config files on the removed
      // store with uuid A plus a disk there with uuid B returns B.
      for (DiskEntity diskEntity: vmEntity.getDisks()) {
         String diskRemovedDatastoreUuid = handleDisk(event, diskEntity);
         if (diskRemovedDatastoreUuid != null) {
            removedDatastoreUuid = diskRemovedDatastoreUuid;
         }
      }

      return removedDatastoreUuid;
   }

   /**
    * The disk is selected by its destination moid, but its stored uuid is returned because the
    * fault lists datastores by uuid.
    */
   private String handleDisk(SecondaryDatastoreRemovedEvent event, DiskEntity diskEntity) {
      String removedDatastoreUuid = null;
      if (event.getDatastoreMoid().equals(diskEntity.getDestinationDatastoreMoid())) {
         removedDatastoreUuid = diskEntity.getDestinationDatastoreUuid();
      }
      return removedDatastoreUuid;
   }

   /**
    * Returns true when the group's fault was created or replaced. An existing fault of any other
    * type is left in place and false is returned, so an unrelated configuration error is never
    * overwritten here. For example, an existing fault listing [A] plus a new B builds {A, B},
    * swaps in a new fault and deletes the old one; a new A again adds nothing and returns false.
    */
   private boolean checkAndUpdateConfigurationError(
      SecondaryGroupEntity groupEntity, String newUnavailableDatastore) {

      boolean faultCreatedOrUpdated = false;
      FaultEntity originalFault = groupEntity.getConfigurationError();
      if (originalFault != null) {
         Exception configError = originalFault.getException();
         if (!(configError instanceof ReplicaDatastoreNotFound)) {
            return false;
         }
         ReplicaDatastoreNotFound datastoreError = (ReplicaDatastoreNotFound)configError;
         String[] currentUnavailableDatastores = datastoreError.getDatastoreUuid();
         Set<String> unavailableDatastores = new HashSet<>();
         for (String datastoreUuid: currentUnavailableDatastores) {
            unavailableDatastores.add(datastoreUuid);
         }
         // Set.add returns false for a uuid already listed, so a repeated removal does not rewrite
         // the fault.
         if (unavailableDatastores.add(newUnavailableDatastore)) {
            // The replacement is attached before the old FaultEntity is removed. The configuration
            // state is left as it is in this branch.
            groupEntity.setConfigurationError(
               makeDatastoreNotFoundFault(unavailableDatastores));
            faultRepository.removeOrLogWarning(originalFault, log);
            faultCreatedOrUpdated = true;
         }
      } else {
         groupEntity.setConfigurationError(
            makeDatastoreNotFoundFault(new String[] { newUnavailableDatastore }));
         // Only a brand-new fault moves the state to error, passing the current state version
         // along.
         groupEntity.setConfigurationState(
            ConfigurationState.error, groupEntity.getConfigurationStateVersion());
         faultCreatedOrUpdated = true;
      }

      return faultCreatedOrUpdated;
   }

   /**
    * HashSet iteration order is unspecified, so the uuid order in the resulting fault may differ
    * from the order the uuids were added.
    */
   public static FaultEntity makeDatastoreNotFoundFault(Collection<String> unavailableDatastores) {
      return makeDatastoreNotFoundFault(unavailableDatastores.toArray(new String[0]));
   }

   public static FaultEntity makeDatastoreNotFoundFault(String[] unavailableDatastores) {
      ReplicaDatastoreNotFound configurationError = new ReplicaDatastoreNotFound();
      configurationError.setDatastoreUuid(unavailableDatastores);
      // datastoreList is the readable form of the same array: {A, B} becomes "[A, B]", and an
      // empty array gives "[]".
      configurationError.setDatastoreList(Arrays.toString(unavailableDatastores));

      return new FaultEntity(configurationError);
   }
}
