/*
 * Applies an SDRS move-group event to stored destinations. The group id is converted with
 * GroupMoRef.toRemoteMoid and the work is queued under that key through asyncExecuteLocked.
 * UpdateDatabaseState then loads the primary group and matches each of its VMs to a requested VM
 * change by managed object id, and each disk to a disk change by replicated disk id. Only the
 * destination fields that differ are written, through the disk and primary VM repositories. A
 * group missing from the database ends the work with a warning instead of a failure.
 */
package com.vmware.hms.sdrs.events.handlers;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.sdrs.DiskLocationChange;
import com.vmware.hms.event.sdrs.MoveGroupEvent;
import com.vmware.hms.event.sdrs.VmLocationChange;
import com.vmware.hms.eventhandlers.impl.AbstractAsyncEventHandlerMixin;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.GroupMoRef;
import com.vmware.hms.util.HmsCollections;
import com.vmware.jvsl.util.StringUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles {@link com.vmware.hms.event.sdrs.MoveGroupEvent} from SDRS by updating
 * the stored destination locations of the group's disks and VM config files.
 */
public class MoveGroupEventHandler extends AbstractAsyncEventHandlerMixin implements AsyncEventHandler<MoveGroupEvent> {

   /**
    * Uses a fixed category name rather than one derived from the class, so its level is controlled
    * by that name.
    */
   private final Logger log = LoggerFactory.getLogger("hms.event.sdrs");

   @Autowired
   private PrimaryGroupRepository primaryGroupRepo;

   @Autowired
   private DiskRepository diskRepo;

   @Autowired
   private PrimaryVirtualMachineRepository primaryVmRepo;

   /**
    *
    * @param event Move group event object
    * @return a future which is set to success when completes successfully or
    * completed exceptionally otherwise
    */
   @Override
   public CompletableFuture<Void> handleEvent(MoveGroupEvent event) {
      // go() and loadGroupEntity compute the same key in the same way, so the lock and the lookup
      // refer to one group.
      final String groupId = GroupMoRef.toRemoteMoid(event.getGroupId());

      // The callable returns null only because the future's type is Void; an exception thrown by
      // go() propagates out of the callable.
      return asyncExecuteLocked(groupId, () -> {
         new UpdateDatabaseState(event).go();
         return null;
      });
   }

   /**
    * The caller treats a null result as no change requested for that VM.
    */
   private VmLocationChange findChangeVmRequestFor(final String vmId, List<VmLocationChange> vms) {
      return HmsCollections.find(vmId, vms, new HmsCollections.Comparator<String, VmLocationChange>() {
         @Override
         public boolean match(String key, VmLocationChange object) {
            return StringUtil.equalStrings(key, object.getMoId());
         }
      });
   }

   /**
    * Matches on replicated disk id, not on the disk file name, so a renamed disk is still found.
    */
   private DiskLocationChange findChangeDiskRequestFor(final String replicationDiskId, List<DiskLocationChange> disks) {
      return HmsCollections.find(replicationDiskId, disks, new HmsCollections.Comparator<String, DiskLocationChange>() {
         @Override
         public boolean match(String key, DiskLocationChange object) {
            return StringUtil.equalStrings(key, object.getReplicatedDiskId());
         }
      });
   }

   /**
    * Runs the update on the executor thread, keeping the event so the group key can be recomputed
    * there.
    */
   class UpdateDatabaseState extends TaskRunnable {
      private final MoveGroupEvent moveEvent;

      public UpdateDatabaseState(MoveGroupEvent moveEvent) {
         this.moveEvent = moveEvent;
      }

      @Override
      public void go() throws Exception {
         String groupId = GroupMoRef.toRemoteMoid(moveEvent.getGroupId());
         // Takes a lock on the group key with a limit of 15 minutes; the finally block releases it
         // whether the transaction succeeds or throws.
         String lock = lockManager.lock(groupId, 15L, TimeUnit.MINUTES);
         try {
            runInTransaction();
         } catch (Exception e) {
            log.error("Error while settings new move info for group " + moveEvent.getGroupId(), e);
            // Rethrowing after logging lets the failure leave the callable in handleEvent, so the
            // caller's future sees it.
            throw e;
         } finally {
            lockManager.release(lock);
         }
      }

      @Transactional
      private void runInTransaction() {
         PrimaryGroupEntity group = loadGroupEntity();

         // A group absent from the database is not an error: the method returns normally and
         // nothing is written.
         if (group == null) {
            String msg = "Cannot update move info for group with id " + moveEvent.getGroupId() +
                    ", the database does not" + " have a Group for this collection.";
            log.warn(msg);
            return;
         }

         log.debug("Starting update of destination datastores for group "
                 + group.getName() + "[" + group.getMoValue() + "] the move event is " + moveEvent);

         for (VirtualMachineEntity vm : group.getVirtualMachines()) {
            final String vmMoId = vm.getVcVmMoId();
            VmLocationChange vmLocationChange = findChangeVmRequestFor(vmMoId, moveEvent.getVmsToChangeLocation());
            // VMs with no matching entry in the event keep all their stored locations.
            if (vmLocationChange != null) {
               // Disks without a change entry keep their current destination.
               if (HmsCollections.hasElements(vm.getDisks())) {
                  for (DiskEntity disk : vm.getDisks()) {
                     final String replicatedDiskId = disk.getReplicatedDiskId();
                     DiskLocationChange change = findChangeDiskRequestFor(replicatedDiskId, vmLocationChange.getDisks());
                     if (change != null) {
                        updateDiskLocation(group, disk, change);
                     }
                  }
               }
               // The config-file location is updated whenever the VM matched, even if it has no
               // disks. The cast throws ClassCastException for any other entity type, which go()
               // logs and rethrows.
               updateConfigFilesLocation((PrimaryVirtualMachineEntity) vm, vmLocationChange);
            }
         }

         log.debug("Update of destination datastores for group " + group.getName()
                 + "[" + group.getMoValue() + "] finished successfully, committing DB transaction.");
      }

      @Transactional(readOnly = true)
      private PrimaryGroupEntity loadGroupEntity() {
         final String groupId = GroupMoRef.toRemoteMoid(moveEvent.getGroupId());

         // The result may be null when the group is not stored; runInTransaction checks for that.
         return primaryGroupRepo.find(groupId);
      }

      // Entry point for the around closure of loadGroupEntity.
      static PrimaryGroupEntity loadGroupEntityBody(UpdateDatabaseState state) {
         return state.loadGroupEntity();
      }

      // Entry point for the around closure of runInTransaction.
      static void runInTransactionBody(UpdateDatabaseState state) {
         state.runInTransaction();
      }

      /**
       * Compares each of the three destination fields with the change and sets only those that
       * differ, then issues a single update. For example, with current datastore ds-1 and
       * requested ds-2 but equal path and file name, only the datastore moid is set and
       * diskRepo.update runs once. When all three fields match, nothing is saved or logged.
       */
      private void updateDiskLocation(PrimaryGroupEntity group, DiskEntity disk, DiskLocationChange change) {
         final String curDatastoreMoid = disk.getDestinationDatastoreMoid();
         final String curPath = disk.getDestinationPath();
         final String curDiskFileName = disk.getDestinationDiskFileName();

         final String newDatastoreMoid = change.getNewDatastoreMoId();
         final String newPath = change.getNewDatastoreLocation();
         final String newDiskFileName = change.getNewDiskName();

         boolean modified = false;

         if (!StringUtil.equalStrings(newDiskFileName, curDiskFileName)) {
            disk.setDestinationDiskFileName(newDiskFileName);
            modified = true;
         }

         if (!StringUtil.equalStrings(newDatastoreMoid, curDatastoreMoid)) {
            disk.setDestinationDatastoreMoid(newDatastoreMoid);
            modified = true;
         }

         if (!StringUtil.equalStrings(newPath, curPath)) {
            disk.setDestinationPath(newPath);
            modified = true;
         }

         if (modified) {
            diskRepo.update(disk);
            // The message reads the fields after the setters, so it shows the new destination.
            log.debug("Updating disk " + disk.getDestinationDiskFileName()
                   + "[" + disk.getReplicatedDiskId() + "]"
                   + " moved to datastore " + disk.getDestinationDatastoreMoid()
                   + " at " + disk.getDestinationPath()
                   + ", part of replication group "
                   + group.getName() + "[" + group.getMoValue() + "]");
         }
      }

      /**
       * Follows the same pattern as updateDiskLocation for the VM's config files. The VM-level
       * datastore moid and location from the change replace the stored ones only where they
       * differ, with one primaryVmRepo.update if either changed.
       */
      private void updateConfigFilesLocation(PrimaryVirtualMachineEntity vm, VmLocationChange vmLocationChange) {
         final String curDatastoreMoid = vm.getConfigFilesDatastoreMoid();
         final String curPath = vm.getConfigFilesPath();

         final String newDatastoreMoid = vmLocationChange.getNewDatastoreMoId();
         final String newPath = vmLocationChange.getNewDatastoreLocation();
         boolean modified = false;

         if (!StringUtil.equalStrings(newDatastoreMoid, curDatastoreMoid)) {
            vm.setConfigFilesDatastoreMoid(newDatastoreMoid);
            modified = true;
         }

         if (!StringUtil.equalStrings(newPath, curPath)) {
            vm.setConfigFilesPath(newPath);
            modified = true;
         }

         if (modified) {
            primaryVmRepo.update(vm);
         }
      }
   }

}
