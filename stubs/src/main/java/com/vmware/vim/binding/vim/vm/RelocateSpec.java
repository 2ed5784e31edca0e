/* Stand-in for the virtualization API binding type vm.RelocateSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Only datastore and per-disk placement exist here; the real relocate spec also has host and pool.
 */
public class RelocateSpec {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference datastore;
   public com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator[] disk;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatastore() { return datastore; }
   public void setDatastore(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore) { this.datastore = datastore; }
   public com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator[] getDisk() { return disk; }
   public void setDisk(com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator[] disk) { this.disk = disk; }

   public static class DiskLocator {
      public int diskId;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference datastore;
      public int getDiskId() { return diskId; }
      public void setDiskId(int diskId) { this.diskId = diskId; }
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatastore() { return datastore; }
      public void setDatastore(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore) { this.datastore = datastore; }
   }
}
