/*
 * Applies a datastore move reported by the secondary site to every VM of the matching primary
 * group. handleEvent maps the event's group moid to the primary group id and queues
 * handleGroupLocked through the inherited asyncExecuteLocked, keyed by that id. The locked step
 * loads the group and walks its VMs. For each VM, handleVm swaps the old datastore moid for the
 * new one in the config files location and, through handleDisk, in each disk's destination, then
 * tells the ChangeMonitor once per VM that was touched.
 */
package com.vmware.hms.eventhandlers;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.SecondaryGroupDatastoreUpdatedEvent;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
public class SecondaryGroupDatastoreUpdatedEventHandler extends AbstractAsyncEventHandlerMixin implements AsyncEventHandler<SecondaryGroupDatastoreUpdatedEvent> {
    @Autowired
    private PrimaryGroupRepository groupRepository;
    @Autowired
    private ChangeMonitor changeMonitor;

    @Override
    public CompletableFuture<Void> handleEvent(SecondaryGroupDatastoreUpdatedEvent event) {
        log.info("Handling event : " + event);
        final String primaryGroupMoId = GroupMoRef.toRemoteMoid(event.getGroupMoid());
        return asyncExecuteLocked(primaryGroupMoId, () -> handleGroupLocked(event, primaryGroupMoId));
    }

    /**
     * Package-private, unlike handleVm and handleDisk. A missing group is logged and the event is
     * dropped.
     */
    @Transactional
    void handleGroupLocked (SecondaryGroupDatastoreUpdatedEvent event, String primaryGroupMoId) {
        PrimaryGroupEntity groupEntity = groupRepository.find(primaryGroupMoId);
        if (groupEntity == null) {
            log.info("Group '" + primaryGroupMoId + "' not found");
            return;
        }

        for (VirtualMachineEntity virtualMachineEntity : groupEntity.getVirtualMachines()) {
            handleVm(event, virtualMachineEntity);
        }
    }

    /**
     * Example: old 'ds-1', new 'ds-2', config files on ds-1, and disks on ds-1 and ds-3. The
     * config location and the first disk move to ds-2, the second disk stays, and one update is
     * reported for the VM.
     */
    private void handleVm (SecondaryGroupDatastoreUpdatedEvent event, VirtualMachineEntity virtualMachineEntity) {
        boolean sourceDatastoreMatchesAndWasChanged = false;
        boolean destinationDatastoreMatchesAndWasChanged = false;
        // equals is called on the event's old moid, so a null old moid throws here instead of
        // skipping the VM.
        if (event.getOldDatastoreMoid().equals(virtualMachineEntity.getConfigFilesDatastoreMoid())) {
            virtualMachineEntity.setConfigFilesDatastoreMoid(event.getNewDatastoreMoid());
            sourceDatastoreMatchesAndWasChanged = true;
            log.info("Replacing config file datastore for group '" + event.getGroupMoid() + "' from '"
                    + event.getOldDatastoreMoid() + "' to '" + event.getNewDatastoreMoid() + "'");
        }

        for (DiskEntity diskEntity : virtualMachineEntity.getDisks()) {
            // The compound |= evaluates handleDisk for every disk; a short-circuit || would stop
            // rewriting disks after the first match.
            destinationDatastoreMatchesAndWasChanged |= handleDisk(event, diskEntity);
        }

        boolean wasChanged = sourceDatastoreMatchesAndWasChanged || destinationDatastoreMatchesAndWasChanged;
        // A VM with no matching datastore produces no change notification, and several matches
        // still produce only one.
        if (wasChanged) {
            // The reference is built from the entity's stored moid value and typed as
            // VirtualMachine.
            ManagedObjectReference vmRef = new MoRef(VirtualMachine.class, virtualMachineEntity.getMoValue());
            changeMonitor.onObjectChange(vmRef, ChangeRecord.ChangeType.update);
        }
    }

    private boolean handleDisk (SecondaryGroupDatastoreUpdatedEvent event, DiskEntity diskEntity) {
        boolean wasChanged = false;
        if (event.getOldDatastoreMoid().equals(diskEntity.getDestinationDatastoreMoid())) {
            diskEntity.setDestinationDatastoreMoid(event.getNewDatastoreMoid());
            log.info("Replacing replica disk datastore for group '" + event.getGroupMoid() + "' from '"
                    + event.getOldDatastoreMoid() + "' to '" + event.getNewDatastoreMoid() + "'. Disk Id"
                    + diskEntity.getIdent());
            wasChanged = true;
        }
        return wasChanged;
    }
}
