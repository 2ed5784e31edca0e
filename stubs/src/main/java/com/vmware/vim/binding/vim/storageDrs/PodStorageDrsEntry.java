/* Stand-in for the virtualization API binding type storageDrs.PodStorageDrsEntry: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

public class PodStorageDrsEntry {
   public com.vmware.vim.binding.vim.storageDrs.StorageDrsConfigInfo storageDrsConfig;
   public com.vmware.vim.binding.vim.storageDrs.StorageDrsConfigInfo getStorageDrsConfig() { return storageDrsConfig; }
   public void setStorageDrsConfig(com.vmware.vim.binding.vim.storageDrs.StorageDrsConfigInfo storageDrsConfig) { this.storageDrsConfig = storageDrsConfig; }
}
