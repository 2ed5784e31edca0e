/* Stand-in for the virtualization API binding type storageDrs.PodSelectionSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

public class PodSelectionSpec {
   public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.VmPodConfig[] initialVmConfig;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference storagePod;
   public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.VmPodConfig[] getInitialVmConfig() { return initialVmConfig; }
   public void setInitialVmConfig(com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.VmPodConfig[] initialVmConfig) { this.initialVmConfig = initialVmConfig; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getStoragePod() { return storagePod; }
   public void setStoragePod(com.vmware.vim.binding.vmodl.ManagedObjectReference storagePod) { this.storagePod = storagePod; }

   public static class DiskLocator {
      public int diskId;
      public String diskMoveType;
      public com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo diskBackingInfo;
      public com.vmware.vim.binding.vim.vm.ProfileSpec[] profile;
      public DiskLocator() { }
      public DiskLocator(int diskId, String diskMoveType, com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo diskBackingInfo, com.vmware.vim.binding.vim.vm.ProfileSpec[] profile) { this.diskId = diskId; this.diskMoveType = diskMoveType; this.diskBackingInfo = diskBackingInfo; this.profile = profile; }
      public int getDiskId() { return diskId; }
      public void setDiskId(int diskId) { this.diskId = diskId; }
      public String getDiskMoveType() { return diskMoveType; }
      public void setDiskMoveType(String diskMoveType) { this.diskMoveType = diskMoveType; }
      public com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo getDiskBackingInfo() { return diskBackingInfo; }
      public void setDiskBackingInfo(com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo diskBackingInfo) { this.diskBackingInfo = diskBackingInfo; }
      public com.vmware.vim.binding.vim.vm.ProfileSpec[] getProfile() { return profile; }
      public void setProfile(com.vmware.vim.binding.vim.vm.ProfileSpec[] profile) { this.profile = profile; }
   }

   /**
    * The public pod config also has vmConfig and interVmRule, which this stub lacks.
    */
   public static class VmPodConfig {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference storagePod;
      public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.DiskLocator[] disk;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getStoragePod() { return storagePod; }
      public void setStoragePod(com.vmware.vim.binding.vmodl.ManagedObjectReference storagePod) { this.storagePod = storagePod; }
      public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.DiskLocator[] getDisk() { return disk; }
      public void setDisk(com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.DiskLocator[] disk) { this.disk = disk; }
   }
}
