/*
 * Builds the VcReplicationSpec that configures a VM's replication to a remote vCenter. The
 * constructor resolves the local VM stub and the remote datastore references once. create and
 * update then combine group settings from GroupSettingsCreator with a per-VM spec. That spec holds
 * the config-file location, the included disks, the excluded disk keys and an optional storage
 * profile. Per-disk mode changes how datastores, profiles and disk types are picked: each comes
 * from an array indexed in the same order as the included disks.
 */
package com.vmware.hms.o11n.model.builder.vmodl;

import com.vmware.hms.o11n.connection.IVcServer;
import com.vmware.hms.o11n.model.ReplicationSettings;
import com.vmware.hms.o11n.model.VmDisk;
import com.vmware.hms.o11n.model.VmStorageData;
import com.vmware.hms.o11n.model.VrReplicationsProvider;
import com.vmware.hms.o11n.util.ReplicationUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class VcReplicationSpecCreator {

   /**
    * Stub of the source VM, read for its name, its device list and its storage data while disks
    * are built.
    */
   private VirtualMachine vm;
   /**
    * Single target datastore, used for the config file and for every disk outside per-disk mode.
    * In per-disk mode it is the first remote datastore.
    */
   private ManagedObjectReference targetDatastoreMoRef;
   /**
    * One reference per remote datastore, in order. It is set only in per-disk mode and stays null
    * otherwise, and createDisks uses that null check to choose between per-disk and
    * single-datastore placement.
    */
   private ManagedObjectReference[] targetDatastoresMoRef;

   public VcReplicationSpecCreator(IVcServer localVc, String localVmId, IVcServer remoteVc, ReplicationSettings settings) {
      vm = localVc.createStub(VirtualMachine.class, localVmId);
      if (settings.isPerDiskEnabled()) {
         // Per-disk mode needs at least one remote datastore, because index 0 is read without a
         // length check.
         targetDatastoreMoRef = remoteVc.createStub(Datastore.class, settings.getRemoteDatastores()[0].getId())._getRef();
         targetDatastoresMoRef = Arrays.stream(settings.getRemoteDatastores()).map(
                                                                                   remoteDs -> remoteVc.createStub(Datastore.class, remoteDs.getId())
                                                                                                       ._getRef())
                                       .toArray(ManagedObjectReference[]::new);
      } else {
         targetDatastoreMoRef = remoteVc.createStub(Datastore.class, settings.getRemoteDatastore().getId())._getRef();
      }
   }

   public Group.VcReplicationSpec create(ReplicationSettings replicationSettings) {
      return new Group.VcReplicationSpec(GroupSettingsCreator.create(replicationSettings),
                                         new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec[]{createVmSpec(replicationSettings)});
   }

   public Group.VcReplicationSpec update(Group.Spec existentSpec, ReplicationSettings replicationSettings) {
      return new Group.VcReplicationSpec(GroupSettingsCreator.create(existentSpec, replicationSettings),
                                         new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec[]{createVmSpec(replicationSettings)});
   }

   /**
    * Builds the VM-level spec. The profile comes from the first per-disk profile in per-disk mode,
    * or from the single profile otherwise.
    */
   private com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec
           createVmSpec(ReplicationSettings replicationSettings) {
      ProfileId profileId = null;
      if (replicationSettings.isPerDiskEnabled()) {
         // An id equal to the literal "dsbrowser.defaultStoragePolicy" leaves profileId null, so
         // no ProfileId is sent.
         if (!"dsbrowser.defaultStoragePolicy".equals(replicationSettings.getStorageProfiles()[0]
                                                                         .getId())) {
            profileId = new ProfileId(replicationSettings.getStorageProfiles()[0].getId());
         }
      } else {
         if (!"dsbrowser.defaultStoragePolicy".equals(replicationSettings.getStorageProfile()
                                                                         .getId())) {
            profileId = new ProfileId(replicationSettings.getStorageProfile()
                                                         .getId());
         }
      }
      return new com.vmware.vim.binding.hms.VirtualMachine.VcReplicationVmSpec(vm
                                                                                                                         ._getRef(),
                                                                               createConfigFileLocation(),
                                                                               createDisks(replicationSettings),
                                                                               createExcludedDisks(replicationSettings),
                                                                               null, profileId, null, null);

   }

   /**
    * Collects the Disk entries, then gives each one a destination file name copied from the
    * matching source disk.
    */
   private Disk[] createDisks(ReplicationSettings replicationSettings) {
      List<Disk> disks = new ArrayList<>();
      // The include-all shortcut applies only outside per-disk mode. In per-disk mode the
      // included-disk list is always used, so it must be filled.
      if (replicationSettings.isIncludeAllDisks() && !replicationSettings.isPerDiskEnabled()) {
         // all disks are included
         for (VirtualDevice device : vm.getConfig().getHardware().device) {
            if (device instanceof VirtualDisk) {
               // diskNumber -1 never reaches an array index, because createDisk indexes arrays
               // only in per-disk mode and this branch excludes that mode.
               disks.add(createDisk(device.key, createDiskDestination(device), replicationSettings,
                                    -1));
            }
         }
      } else {
         // only some disks are included
         for (int i = 0; i < replicationSettings.getIncludedDisks().length; i++) {
            // Index i also picks the datastore, storage profile and disk type in per-disk mode.
            // Those arrays must be at least as long as the included-disk array and in the same
            // order.
            VmDisk includedDisk = replicationSettings.getIncludedDisks()[i];
            // per-disk datastores exist only in per-disk mode, otherwise the single target datastore is used
            ManagedObjectReference datastoreMoRef =
               targetDatastoresMoRef != null ? targetDatastoresMoRef[i] : targetDatastoreMoRef;
            disks.add(createDisk(includedDisk
                                               .getDeviceKey(), createDiskDestination(includedDisk, datastoreMoRef, replicationSettings.isPerDiskEnabled()),
                                 replicationSettings, i));
         }
      }

      // Source storage data supplies the backing file name for each device key. This is read after
      // the Disk list is built and matched by key.
      VmStorageData storageData = VrReplicationsProvider.getVmStorageData(vm);
      List<VmDisk> originalDisks = Arrays.stream(storageData.getDisks())
                                          .map(disk -> createOriginalVmDisk(disk, vm._getRef()))
                                          .collect(Collectors.toList());

      // name the destination files after the original disk files
      disks.forEach(disk -> {
         // A device key with no matching source disk yields "". stripDsAndDirectory then returns
         // it unchanged, because indexOf gives -1 and substring(0) is the whole string.
         String path = getPathFromOriginalDisk(originalDisks, disk.deviceKey);
         disk.getDestination().setFileName(stripDsAndDirectory(path));
         // Disk UUID validation is skipped for every disk built here, whichever branch produced
         // it.
         disk.setSkipDiskUuidValidation(true);
      });

      // convert the results to array
      return disks.toArray(new Disk[disks.size()]);

   }

   /**
    * Drops everything up to and including the first '/'. For example, "[ds1] vm1/vm1_1.vmdk"
    * becomes "vm1_1.vmdk" and "[ds] a/b/c.vmdk" becomes "b/c.vmdk". A path without '/' is returned
    * whole.
    */
   private String stripDsAndDirectory(String fileName) {
      if (fileName == null) {
         return null;
      }
      return fileName.substring(fileName.indexOf("/") + 1);
   }

   /**
    * Linear search by device key. When keys are duplicated, the first match wins.
    */
   private String getPathFromOriginalDisk(List<VmDisk> originalDisks, int deviceKey) {
      for (VmDisk originalDisk : originalDisks) {
         if (originalDisk.getDeviceKey() == deviceKey) {
            return originalDisk.getName();
         }
      }
      return "";
   }

   /**
    * Builds a VmDisk view of a source disk, keyed by the VM reference and the device key.
    */
   private VmDisk createOriginalVmDisk(VirtualDisk source, ManagedObjectReference vm) {
      VmDisk d = new VmDisk(vm, source.getKey());
      d.setLabel(source.getDeviceInfo().getLabel());
      d.setCapacityInKB(source.capacityInKB);
      d.setNewDisk(true); // assume that all original disks will be created on
                          // the target site
      d.setSourceDiskFormat(ReplicationUtil.getVirtualDiskFormat(source));
      // Assumes file-based backing. Any other backing type fails this cast.
      d.setName(((VirtualDevice.FileBackingInfo) source.getBacking()).fileName);
      return d;
   }

   /**
    * Include-all gives null even in per-disk mode. Otherwise the excluded-disk list must be
    * non-null, and an empty list gives an empty array.
    */
   private int[] createExcludedDisks(ReplicationSettings replicationSettings) {
      List<Integer> disks = new ArrayList<>();
      if (replicationSettings.isIncludeAllDisks()) {
         return null;
      } else {
         for (VmDisk excludedDisk : replicationSettings.getExcludedDisks()) {
            disks.add(excludedDisk.getDeviceKey());
         }
      }
      return disks.stream().mapToInt(Integer::intValue).toArray();
   }

   /**
    * diskNumber indexes the per-disk profile and disk-type arrays and is read only in per-disk
    * mode.
    */
   private Disk createDisk(int diskKey, DatastorePath destination, ReplicationSettings replicationSettings,
                           int diskNumber) {
      ProfileId profileId = null;
      if (replicationSettings.isPerDiskEnabled()) {
         // Same default-policy rule as the VM-level profile, but using this disk's entry.
         if (!"dsbrowser.defaultStoragePolicy".equals(replicationSettings.getStorageProfiles()[diskNumber]
                                                                         .getId())) {
            profileId = new ProfileId(replicationSettings.getStorageProfiles()[diskNumber]
                                                         .getId());
         }
      } else {
         if (!"dsbrowser.defaultStoragePolicy".equals(replicationSettings.getStorageProfile()
                                                                         .getId())) {
            profileId = new ProfileId(replicationSettings.getStorageProfile()
                                                         .getId());
         }
      }
      String diskTypeId = null;
      if (replicationSettings.isPerDiskEnabled()) {
         // In per-disk mode each disk-type entry must be non-null. "same_as_source" leaves
         // diskTypeId null.
         if (!"same_as_source".equals(replicationSettings.getDiskTypes()[diskNumber].getId())) {
            diskTypeId = replicationSettings.getDiskTypes()[diskNumber].getId();
         }
      } else {
         // Outside per-disk mode a missing disk type is allowed and also leaves diskTypeId null.
         if (replicationSettings.getDiskType() != null
             && !"same_as_source".equals(replicationSettings.getDiskType()
                                                            .getId())) {
            diskTypeId = replicationSettings.getDiskType()
                                            .getId();
         }
      }
      return new Disk(diskKey, destination, profileId,
                      replicationSettings.isUseDefaultSeed(), diskTypeId, null, null, null, null);
   }

   /**
    * The config file goes to the single target datastore under the VM's name, with no file name
    * given here.
    */
   private DatastorePath createConfigFileLocation() {
      return new DatastorePath(targetDatastoreMoRef, vm.getName(), null);
   }

   /**
    * Used for the include-all branch: every disk goes to the single target datastore, whatever the
    * device.
    */
   private DatastorePath createDiskDestination(VirtualDevice device) {
      return new DatastorePath(targetDatastoreMoRef, vm.getName(), null);
   }

   private DatastorePath createDiskDestination(VmDisk disk, ManagedObjectReference datastoreMoRef,
                                               boolean isPerDiskModeOn) {
      // New disks and all per-disk-mode disks use the datastore passed in. A disk already
      // replicated keeps its own destination datastore reference.
      if (disk.isNewDisk() || isPerDiskModeOn) {
         // it is a new disk or per-disk mode - datastore will be the target
         return new DatastorePath(datastoreMoRef, vm.getName(), null);
      } else {
         // it is a replicated disk - datastore will be datastore of its destination
         return new DatastorePath(disk.getDestinationDatastoreRef(), vm.getName(), null);
      }

   }

}
