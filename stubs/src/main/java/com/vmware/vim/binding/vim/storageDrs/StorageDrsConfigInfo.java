/* Stand-in for the virtualization API binding type storageDrs.StorageDrsConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

public class StorageDrsConfigInfo {
   public com.vmware.vim.binding.vim.storageDrs.PodConfigInfo podConfig;
   public com.vmware.vim.binding.vim.storageDrs.PodConfigInfo getPodConfig() { return podConfig; }
   public void setPodConfig(com.vmware.vim.binding.vim.storageDrs.PodConfigInfo podConfig) { this.podConfig = podConfig; }
}
