/* Stand-in for the virtualization API binding type cluster.ConfigInfoEx: data object (plain bean) */

package com.vmware.vim.binding.vim.cluster;

public class ConfigInfoEx extends com.vmware.vim.binding.vim.ComputeResource.ConfigInfo {
   public com.vmware.vim.binding.vim.cluster.DrsConfigInfo drsConfig;
   public com.vmware.vim.binding.vim.cluster.DrsConfigInfo getDrsConfig() { return drsConfig; }
   public void setDrsConfig(com.vmware.vim.binding.vim.cluster.DrsConfigInfo drsConfig) { this.drsConfig = drsConfig; }
}
