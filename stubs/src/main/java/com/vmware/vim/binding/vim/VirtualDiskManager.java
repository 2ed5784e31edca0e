/* Stand-in for the virtualization API binding type VirtualDiskManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

/**
 * The public VirtualDiskManager also creates, copies, moves and extends disks; only three of its
 * calls are declared here.
 */
public interface VirtualDiskManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference deleteVirtualDisk(String name, com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter);
   com.vmware.vim.binding.vmodl.ManagedObjectReference queryVirtualDiskInfo(String name, com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, boolean includeParents);
   void setVirtualDiskUuid(String name, com.vmware.vim.binding.vmodl.ManagedObjectReference datacenter, String uuid);

   public static enum VirtualDiskType {
      preallocated, thin, seSparse, rdm, rdmp, raw, delta, sparse2Gb, thick2Gb, eagerZeroedThick, sparseMonolithic, flatMonolithic, thick;
   }

   public static enum VirtualDiskAdapterType {
      ide, busLogic, lsiLogic;
   }

   public static class VirtualDiskInfo {
      public com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo.Unit unit;
      public String diskType;
      public boolean nativeSnapshotSupported;
      public com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo.Unit getUnit() { return unit; }
      public void setUnit(com.vmware.vim.binding.vim.VirtualDiskManager.VirtualDiskInfo.Unit unit) { this.unit = unit; }
      public String getDiskType() { return diskType; }
      public void setDiskType(String diskType) { this.diskType = diskType; }
      public boolean isNativeSnapshotSupported() { return nativeSnapshotSupported; }
      public void setNativeSnapshotSupported(boolean nativeSnapshotSupported) { this.nativeSnapshotSupported = nativeSnapshotSupported; }

      public static class Unit {
         public String name;
         public String getName() { return name; }
         public void setName(String name) { this.name = name; }
      }
   }
}
