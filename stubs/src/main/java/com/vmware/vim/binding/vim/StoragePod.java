/* Stand-in for the virtualization API binding type StoragePod: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface StoragePod extends com.vmware.vim.binding.vim.Folder {
   com.vmware.vim.binding.vim.storageDrs.PodStorageDrsEntry getPodStorageDrsEntry();
}
