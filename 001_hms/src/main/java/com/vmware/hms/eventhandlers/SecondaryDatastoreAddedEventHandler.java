/*
 * When a datastore becomes available on the secondary site, this repoints a secondary group's VM
 * config-file and disk records to the event's datastore moid. A record is repointed only when its
 * destination datastore uuid and datacenter match the event and its stored moid differs. All of
 * this runs under the group lock. If anything was repointed, it logs a datastore-updated event,
 * narrows or clears a ReplicaDatastoreNotFound configuration error that lists that datastore, and
 * recomputes status and issues when that error changed. It also signals the change monitor for
 * each updated VM and for the group.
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
import com.vmware.hms.event.SecondaryDatastoreAddedEvent;
import com.vmware.hms.event.SecondaryGroupDatastoreUpdatedEvent;
import com.vmware.hms.event.group.SecondaryGroupConfigurationErrorEvent2;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.hms.fault.datastore.ReplicaDatastoreNotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class SecondaryDatastoreAddedEventHandler extends AbstractAsyncEventHandlerMixin implements
      AsyncEventHandler<SecondaryDatastoreAddedEvent> {

   @Autowired
   private SecondaryGroupRepository groupRepository;

   @Autowired
   EventService eventService;

   @Autowired
   private ChangeMonitor changeMonitor;

   @Autowired
   private FaultRepository faultRepository;

   @Autowired
   private IssueCalcRequestRepository issueCalcRequestRepository;

   @Autowired
   private GroupStatusCalculator statusCalculator;

   private static final Logger log =
         LoggerFactory.getLogger(SecondaryDatastoreAddedEventHandler.class);

   @Override
   public CompletableFuture<Void> handleEvent(final SecondaryDatastoreAddedEvent event) {
      log.info("Handling event: " + event);

      // The lock is keyed by the group moid, so events for the same group are applied one at a
      // time.
      return asyncExecuteLocked(event.getGroupMoid(), () -> {
         handleGroupLocked(event);
      });
   }

   @Transactional
   private void handleGroupLocked(final SecondaryDatastoreAddedEvent event) {
      SecondaryGroupEntity group = groupRepository.find(event.getGroupMoid());
      // A missing group makes the event a no-op, with nothing logged to the event service.
      if (group == null) {
         log.info("Group '" + event.getGroupMoid() + "' not found");
         return;
      }

      List<? extends VirtualMachineEntity> vms = group.getVirtualMachines();
      DatastoreInfo fixedDatastoreInfo = null;
      // Every VM is visited even after a match, because each one may need repointing. Only the
      // last non-null result is kept. All matches share the event's uuid, but if their old moids
      // differed, only the last one is reported.
      for (VirtualMachineEntity vm : vms) {
         final DatastoreInfo fixedVmDatastoreInfo = handleVm(event, vm);
         if (fixedVmDatastoreInfo != null) {
            fixedDatastoreInfo = fixedVmDatastoreInfo;
         }
      }
      // If fixedDatastoreInfo is null, no disk or configuration
      // file was updated for this group.
      if (fixedDatastoreInfo == null) {
         return;
      }

      updatePrimaryGroupAndRecalculateIssues(event, group, fixedDatastoreInfo);
   }

   private void updatePrimaryGroupAndRecalculateIssues(
         SecondaryDatastoreAddedEvent event,
         SecondaryGroupEntity group,
         DatastoreInfo fixedDatastoreInfo) {
      // updateAggregateVersion is called for each logged event, so when the configuration error
      // also changes, the group version advances twice in this method.
      eventService.logEvent(new SecondaryGroupDatastoreUpdatedEvent(group.getMoValue(),
            group.updateAggregateVersion(), group.getSourceSite().getUuid().toString(),
            group.getEventPartitionId(), fixedDatastoreInfo.getOldMoid(),
            event.getDatastoreMoid()));

      ManagedObjectReference groupRef = new MoRef(Group.class, group.getMoValue());
      // If the group had a configuration error because of this now accessible
      // datastore, clear it.
      if (checkAndClearConfigurationError(
            group, fixedDatastoreInfo.getUuid())) {
         // This is read after checkAndClearConfigurationError, so it is the narrowed replacement
         // fault, or null when the error was cleared. It is not the fault that was removed.
         FaultEntity originalError = group.getConfigurationError();
         Exception originalFault = originalError != null ? originalError.getException() : null;
         eventService.logEvent(new SecondaryGroupConfigurationErrorEvent2(group.getMoValue(),
               group.updateAggregateVersion(), group.getSourceSite().getUuid().toString(),
               group.getEventPartitionId(), group.getConfigurationState().name(), originalFault));

         // Status and issue recalculation happen only when the configuration error actually
         // changed.
         statusCalculator.calculateAndUpdateGroupStatus(group);
         issueCalcRequestRepository.logIssueCalcRequest(groupRef);
      }

      // The group change is signalled whenever at least one record was repointed, whether or not
      // the error changed.
      changeMonitor.onObjectChange(groupRef, ChangeRecord.ChangeType.update);
   }

   private DatastoreInfo handleVm(
         final SecondaryDatastoreAddedEvent event,
         VirtualMachineEntity vm) {
      DatastoreInfo fixedDatastoreInfo = null;
      // config datastore
      if (event.getDatastoreUuid().equals(vm.getDestinationConfigFilesDatastoreUuid())
            && event.getDatacenterMoid().equals(vm.getDestinationConfigFilesDatacenter())) {
         String oldMoid = vm.getConfigFilesDatastoreMoid();
         // An unchanged moid means nothing to repoint, so this VM's config files contribute no
         // result.
         if (!oldMoid.equals(event.getDatastoreMoid())) {
            vm.setConfigFilesDatastoreMoid(event.getDatastoreMoid());
            final String fixedDatastoreUuid = vm.getDestinationConfigFilesDatastoreUuid();
            log.info("Replacing config file datastore for group '" + event.getGroupMoid()
                  + "' from '"
                  + oldMoid
                  + "' to '"
                  + event.getDatastoreMoid() + "'");
            fixedDatastoreInfo = new DatastoreInfo(oldMoid, fixedDatastoreUuid);
         }
      }
      // disks
      final List<DiskEntity> disks = vm.getDisks();
      // Disks are checked after the config files, so a repointed disk's result replaces the config
      // file's result for this VM.
      for (final DiskEntity disk : disks) {
         final DatastoreInfo fixedDiskDatastoreInfo = handleDisk(event, disk);
         if (fixedDiskDatastoreInfo != null) {
            fixedDatastoreInfo = fixedDiskDatastoreInfo;
         }
      }
      // The VM is signalled once, however many of its files or disks were repointed.
      if (fixedDatastoreInfo != null) {
         ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, vm.getMoValue());
         changeMonitor.onObjectChange(vmRef, ChangeRecord.ChangeType.update);
      }
      return fixedDatastoreInfo;
   }

   private DatastoreInfo handleDisk(
         final SecondaryDatastoreAddedEvent event,
         final DiskEntity disk) {
      DatastoreInfo fixedDatastoreInfo = null;
      // Uses the same uuid-plus-datacenter match as the config files, applied per disk.
      if (event.getDatastoreUuid().equals(disk.getDestinationDatastoreUuid()) &&
            event.getDatacenterMoid().equals(disk.getDestinationDatacenter())) {
         String oldMoid = disk.getDestinationDatastoreMoid();
         // The stored moid is replaced only when it differs from the event's moid; otherwise the
         // disk yields null.
         if (!oldMoid.equals(event.getDatastoreMoid())) {
            disk.setDestinationDatastoreMoid(event.getDatastoreMoid());
            final String fixedDatastoreUuid = disk.getDestinationDatastoreUuid();
            log.info("Replacing replica disk datastore for group '" + event.getGroupMoid()
                  + "' from '" + oldMoid + "' to '"
                  + event.getDatastoreMoid() + "'. Disk Id " + disk.getIdent());
            fixedDatastoreInfo = new DatastoreInfo(oldMoid, fixedDatastoreUuid);
         }
      }
      return fixedDatastoreInfo;
   }

   /**
    * Clears or narrows the datastore-not-found configuration error of the
    * group if it lists the fixed datastore, and updates the group entity.
    */
   private boolean checkAndClearConfigurationError(SecondaryGroupEntity group,
         String fixedDatastoreUuid) {
      boolean faultRemovedOrUpdated = false;

      final FaultEntity originalFault = group.getConfigurationError();
      if (originalFault != null) {
         final Exception e = originalFault.getException();

         // Override if and only if original fault is something we can identify was caused
         // by the missing datastore
         if (e instanceof ReplicaDatastoreNotFound) {
            final ReplicaDatastoreNotFound datastoreError = (ReplicaDatastoreNotFound) e;
            final String[] currentUnavailableDatastores = datastoreError.getDatastoreUuid();
            // The set drops duplicate uuids. For example, a fault listing A and B with A fixed
            // leaves {B}, and a new fault for B replaces the old one. A fault listing only A
            // leaves an empty set, so the error is cleared.
            Set<String> newUnavailableDatastores = new HashSet<>();
            for (String datastoreUuid : currentUnavailableDatastores) {
               newUnavailableDatastores.add(datastoreUuid);
            }
            // only if the fixed datastore was one of the unavailable ones
            if (newUnavailableDatastores.remove(fixedDatastoreUuid)) {
               if (newUnavailableDatastores.isEmpty()) {
                  group.setConfigurationError(null);
                  // The state returns to ok, passing the group's current configuration state
                  // version.
                  group.setConfigurationState(Group.CommonInfo.ConfigurationState.ok,
                        group.getConfigurationStateVersion());
               } else {
                  // needs to remove fixed datastore uuid from the fault
                  group.setConfigurationError(SecondaryDatastoreRemovedEventHandler
                        .makeDatastoreNotFoundFault(newUnavailableDatastores));
               }
               // The old fault entity is removed in both the cleared and the narrowed case,
               // because the group no longer references it.
               faultRepository.removeOrLogWarning(originalFault, log);
               faultRemovedOrUpdated = true;
            }
         }
      }
      return faultRemovedOrUpdated;
   }

   /**
    * Old moid and uuid of a fixed datastore.
    */
   private static class DatastoreInfo {
      private String oldMoid;
      private String uuid;

      public DatastoreInfo(String oldMoid, String uuid) {
         this.setOldMoid(oldMoid);
         this.setUuid(uuid);
      }

      public void setOldMoid(String oldMoid) {
         this.oldMoid = oldMoid;
      }

      public String getOldMoid() {
         return oldMoid;
      }

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }

      public String getUuid() {
         return uuid;
      }

   }
}
