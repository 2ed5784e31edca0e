/*
 * Applies the replica move specs for one replicated VM to its database entities and reports what
 * actually moved. Each spec is matched to a disk entity by replicated disk id. The disk's
 * destination datastore, path and datastore cluster are then overwritten only where the spec
 * differs, and the datastore UUID and parent datacenter are resolved through the DatastoreInfoMap.
 * Specs with the reserved config-files id are kept out of the disk handling and are applied to a
 * secondary VM's config-file location instead. The passed entities are changed in place, and
 * nothing here persists them.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.util.HmsCollections;
import com.vmware.jvsl.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for moving replicated disks and vm config files.
 */
public final class ReplicaMoveManagerUtils {

    /**
     * Reserved disk id that marks a move spec as describing the VM config files rather than a
     * replicated disk; each spec's disk id is compared with it using equals.
     */
    public static final String CONFIG_FILES_DISK_ID = "CFGFILES-DISK-ID";

    /**
     * Static helpers only, so the class is not instantiable.
     */
    private ReplicaMoveManagerUtils() {}

    /**
     * Updates disks going through the given <code>changes</code>
     * with the move spec information and returns a list of
     * just those that actually changed their location.
     *
     * @param changes
     *           the expected movements going to be performed for one vm.
     * @return
     *           the replicated disks that will be moved to new destinations.
     *           If no disk entity is found for a changed disk,
     *           the method will throw an {@linkplain IllegalStateException}.
     *           Changes of the "config files" entry are skipped.
     *           If <code>changes</code> is null, an empty list is returned.
     */
    public static List<DiskEntity> getDisksThatChangedTheirLocation(DatastoreInfoMap datastoreInfoMap,
           VirtualMachineEntity vmEntity, ReplicaDiskMoveSpec[] changes) {
        List<DiskEntity> changedDisks = new ArrayList<>();
        if (changes != null) {
           for (ReplicaDiskMoveSpec diskMoveSpec : changes) {
              DiskEntity disk = findDiskEntity(vmEntity.getDisks(), diskMoveSpec);
              // Config-file entries are applied separately by changeConfigFilesLocation against
              // the secondary VM, so they never reach the disk update or the returned list.
              if (diskMoveSpec.getDiskId().equals(CONFIG_FILES_DISK_ID)) {
                 continue;
              }
              // Every spec that is not for config files must map to an existing disk. A missing
              // one aborts the whole call, and disks already updated earlier in the loop keep
              // their new values.
              if (disk == null) {
                 throw new IllegalStateException("No disk entity for disk with replication id "
                       + diskMoveSpec.getDiskId() + " found after entity for vm "
                       + vmEntity.getVcVmMoId() + " was reconfigured.\n"
                       + diskMoveSpec + "\n Replicated disks in DB:\n"
                       + vmEntity.getDisks());
              }
              // Only disks whose entity actually changed are returned. For example, a spec that
              // repeats the current datastore, path and cluster leaves that disk out of the list.
              boolean hasChanged = changeDiskFilesLocation(datastoreInfoMap, disk, diskMoveSpec);
              if (hasChanged) {
                 changedDisks.add(disk);
              }
           }
        }
        return changedDisks;
    }

    /**
     * @return
     *    the disk entity whose replicated disk id matches the disk id of <code>diskMoveSpec</code>.
     */
    public static DiskEntity findDiskEntity(List<DiskEntity> disks, final ReplicaDiskMoveSpec diskMoveSpec) {
        // Matches the spec's disk id against each entity's replicated disk id, not against any
        // other disk identifier.
        return HmsCollections.find(diskMoveSpec.getDiskId(), disks, new HmsCollections.Comparator<String, DiskEntity>() {
           @Override
           public boolean match(String replicatedDiskId, DiskEntity diskEntity) {
              return StringUtil.equalStrings(diskEntity.getReplicatedDiskId(), replicatedDiskId);
           }});
    }

    /**
     * Updates the disk entity to live on it's new location.
     *
     * @return <code>true</code> if entity has changed due to the change of files' location.
     */
    private static boolean changeDiskFilesLocation(DatastoreInfoMap datastoreInfoMap,
          DiskEntity disk, ReplicaDiskMoveSpec newDiskSpec) {
        String currentDs = disk.getDestinationDatastoreMoid();
        String currentDir = disk.getDestinationPath();
        String currentDsCluster = disk.getDestinationDsClusterMoId();

        String newDs = newDiskSpec.getDestinationDatastoreMoId();
        String newDir = newDiskSpec.getDestinationPath();
        String newDsCluster = newDiskSpec.getDestinationDsClusterMoId();

        // Each of the three fields is compared on its own, so a move that only changes the path
        // within the same datastore still counts as a change.
        boolean hasDiskChanged = false;
        // A datastore change also refreshes the datastore UUID and parent datacenter from
        // datastoreInfoMap, which keeps all three destination datastore fields consistent.
        if (!StringUtil.equalStrings(newDs, currentDs)) {
           hasDiskChanged = true;
           String newDsUuid = datastoreInfoMap.getDatastoreUuid(newDs);
           String newDsParentDc = datastoreInfoMap.getParentDatacenterMoId(newDs);
           disk.setDestinationDatastoreMoid(newDs);
           disk.setDestinationDatastoreUuid(newDsUuid);
           disk.setDestinationDatacenter(newDsParentDc);
        }
        // Only the path is guarded against null: a spec without a path leaves the current path
        // untouched.
        if (newDir != null && !StringUtil.equalStrings(newDir, currentDir)) {
           hasDiskChanged = true;
           disk.setDestinationPath(newDir);
        }
        // The cluster is compared separately from the datastore, so either one can change while
        // the other stays the same.
        if (!StringUtil.equalStrings(newDsCluster, currentDsCluster)) {
           hasDiskChanged = true;
           disk.setDestinationDsClusterMoId(newDsCluster);
        }
        return hasDiskChanged;
    }

    /**
     * Updates the VM config files to live on their new location.
     */
    private static boolean changeVmConfigFilesLocation(DatastoreInfoMap datastoreInfoMap,
          VirtualMachineEntity vm, ReplicaDiskMoveSpec newDiskSpec) {
        // Uses the same three-field comparison as changeDiskFilesLocation, applied to the VM's
        // config-file datastore, path and datastore cluster instead of a disk's.
        String currentDs = vm.getConfigFilesDatastoreMoid();
        String currentDir = vm.getConfigFilesPath();
        String currentDsCluster = vm.getDestConfigFilesDatastoreClusterMoId();

        String newDs = newDiskSpec.getDestinationDatastoreMoId();
        String newDir = newDiskSpec.getDestinationPath();
        String newDsCluster = newDiskSpec.getDestinationDsClusterMoId();

        boolean hasChangedDisk = false;
        // The config files' datastore UUID and datacenter are derived from the new datastore MoId,
        // just as they are for disks.
        if (!StringUtil.equalStrings(newDs, currentDs)) {
           hasChangedDisk = true;
           String newDsUuid = datastoreInfoMap.getDatastoreUuid(newDs);
           String newDsParentDc = datastoreInfoMap.getParentDatacenterMoId(newDs);
           vm.setConfigFilesDatastoreMoid(newDs);
           vm.setDestinationConfigFilesDatastoreUuid(newDsUuid);
           vm.setDestinationConfigFilesDatacenter(newDsParentDc);
        }
        if (newDir != null && !StringUtil.equalStrings(newDir, currentDir)) {
           hasChangedDisk = true;
           vm.setConfigFilesPath(newDir);
        }
        if (!StringUtil.equalStrings(newDsCluster, currentDsCluster)) {
           hasChangedDisk = true;
           vm.setDestConfigFilesDatastoreClusterMoId(newDsCluster);
        }
        return hasChangedDisk;
    }

    /**
     * @return a disk entity for specified <code>replicationId</code>.
     */
    public static DiskEntity findDiskForReplicationId(List<DiskEntity> disks, String replicationId) {
        // Uses the same matching as findDiskEntity, but takes the replicated disk id directly
        // instead of from a move spec.
        return HmsCollections.find(replicationId, disks, new HmsCollections.Comparator<String, DiskEntity>() {
           @Override
           public boolean match(String replicatedDiskId, DiskEntity diskEntity) {
              return StringUtil.equalStrings(diskEntity.getReplicatedDiskId(), replicatedDiskId);
           }});
    }

    /**  Updates config files location of the secondary vm
     * @return true if something has changed, otherwise false. */
    public static boolean changeConfigFilesLocation(DatastoreInfoMap datastoreInfoMap, SecondaryVirtualMachineEntity secondaryVm,
          ReplicaDiskMoveSpec[] changes) {
       // A null changes array means there is nothing to apply, and the result is false.
       if (changes != null) {
          for (ReplicaDiskMoveSpec diskMoveSpec : changes) {
             // Only the first config-files entry is applied; any later entry with the same id is
             // ignored because the method returns here.
             if (diskMoveSpec.getDiskId().equals(CONFIG_FILES_DISK_ID)) {
                return changeVmConfigFilesLocation(datastoreInfoMap, secondaryVm, diskMoveSpec);
             }
          }
       }
       return false;
   }
}
