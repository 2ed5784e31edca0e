/* Stand-in for the replication server's generated API (hms): VirtualMachineImage, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Holds a VM reference, its instance UUID, storage profile and config-file and disk image arrays,
 * stored as passed.
 */
public class VirtualMachineImage {
   public ConfigFileImage[] configFiles;
   public DiskImage[] disks;
   public String instanceUuid;
   public ProfileId storageProfileId;
   public ManagedObjectReference vm;

   public VirtualMachineImage() {
   }

   public VirtualMachineImage(ManagedObjectReference vm, String instanceUuid, ProfileId storageProfileId, ConfigFileImage[] configFiles, DiskImage[] disks) {
      this.vm = vm;
      this.instanceUuid = instanceUuid;
      this.storageProfileId = storageProfileId;
      this.configFiles = configFiles;
      this.disks = disks;
   }

   public ConfigFileImage[] getConfigFiles() {
      return configFiles;
   }
   public void setConfigFiles(ConfigFileImage[] configFiles) {
      this.configFiles = configFiles;
   }
   public DiskImage[] getDisks() {
      return disks;
   }
   public void setDisks(DiskImage[] disks) {
      this.disks = disks;
   }
   public String getInstanceUuid() {
      return instanceUuid;
   }
   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }
   public ProfileId getStorageProfileId() {
      return storageProfileId;
   }
   public void setStorageProfileId(ProfileId storageProfileId) {
      this.storageProfileId = storageProfileId;
   }
   public ManagedObjectReference getVm() {
      return vm;
   }
   public void setVm(ManagedObjectReference vm) {
      this.vm = vm;
   }
}
