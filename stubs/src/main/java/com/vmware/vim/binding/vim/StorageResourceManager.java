/* Stand-in for the virtualization API binding type StorageResourceManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface StorageResourceManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult recommendDatastores(com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec storageSpec);
}
