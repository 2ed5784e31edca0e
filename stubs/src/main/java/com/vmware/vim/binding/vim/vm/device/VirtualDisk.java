/* Stand-in for the virtualization API binding type vm.device.VirtualDisk: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualDisk extends com.vmware.vim.binding.vim.vm.device.VirtualDevice {
   public long capacityInKB;
   public Long capacityInBytes;
   public long getCapacityInKB() { return capacityInKB; }
   public void setCapacityInKB(long capacityInKB) { this.capacityInKB = capacityInKB; }
   public Long getCapacityInBytes() { return capacityInBytes; }
   public void setCapacityInBytes(Long capacityInBytes) { this.capacityInBytes = capacityInBytes; }

   /**
    * Only contentId is declared here; the real flat version 1 backing also has fields such as
    * diskMode and parent.
    */
   public static class FlatVer1BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String contentId;
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
   }

   /**
    * Holds a subset of the real flat version 2 backing fields; others such as writeThrough and
    * changeId are absent.
    */
   public static class FlatVer2BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String diskMode;
      public String uuid;
      public String contentId;
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo parent;
      public Boolean eagerlyScrub;
      public Boolean thinProvisioned;
      public String getDiskMode() { return diskMode; }
      public void setDiskMode(String diskMode) { this.diskMode = diskMode; }
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
      public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo getParent() { return parent; }
      public void setParent(com.vmware.vim.binding.vim.vm.device.VirtualDisk.FlatVer2BackingInfo parent) { this.parent = parent; }
      public Boolean getEagerlyScrub() { return eagerlyScrub; }
      public void setEagerlyScrub(Boolean eagerlyScrub) { this.eagerlyScrub = eagerlyScrub; }
      public Boolean getThinProvisioned() { return thinProvisioned; }
      public void setThinProvisioned(Boolean thinProvisioned) { this.thinProvisioned = thinProvisioned; }
   }

   public static class SparseVer1BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String contentId;
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
   }

   public static class SparseVer2BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String uuid;
      public String contentId;
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.SparseVer2BackingInfo parent;
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
      public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.SparseVer2BackingInfo getParent() { return parent; }
      public void setParent(com.vmware.vim.binding.vim.vm.device.VirtualDisk.SparseVer2BackingInfo parent) { this.parent = parent; }
   }

   public static class SeSparseBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String diskMode;
      public String uuid;
      public String contentId;
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.SeSparseBackingInfo parent;
      public String getDiskMode() { return diskMode; }
      public void setDiskMode(String diskMode) { this.diskMode = diskMode; }
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
      public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
      public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.SeSparseBackingInfo getParent() { return parent; }
      public void setParent(com.vmware.vim.binding.vim.vm.device.VirtualDisk.SeSparseBackingInfo parent) { this.parent = parent; }
   }

   /**
    * Extends the plain backing base here and has only uuid, while the real raw-disk backing
    * derives from the device-name backing type and also has a descriptor file name.
    */
   public static class RawDiskVer2BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo {
      public String uuid;
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
   }

   public static class RawDiskMappingVer1BackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String uuid;
      public String contentId;
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskMappingVer1BackingInfo parent;
      public String diskMode;
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
      public com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskMappingVer1BackingInfo getParent() { return parent; }
      public void setParent(com.vmware.vim.binding.vim.vm.device.VirtualDisk.RawDiskMappingVer1BackingInfo parent) { this.parent = parent; }
      public String getDiskMode() { return diskMode; }
      public void setDiskMode(String diskMode) { this.diskMode = diskMode; }
   }

   /**
    * Only contentId exists here; the real persistent-memory backing also has fields such as
    * diskMode and uuid.
    */
   public static class LocalPMemBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo {
      public String contentId;
      public String getContentId() { return contentId; }
      public void setContentId(String contentId) { this.contentId = contentId; }
   }
}
