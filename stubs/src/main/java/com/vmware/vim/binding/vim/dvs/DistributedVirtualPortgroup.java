/* Stand-in for the virtualization API binding type dvs.DistributedVirtualPortgroup: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.dvs;

public interface DistributedVirtualPortgroup extends com.vmware.vim.binding.vim.Network {
   com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigInfo getConfig();
   String getKey();

   public static class ConfigInfo {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference distributedVirtualSwitch;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getDistributedVirtualSwitch() { return distributedVirtualSwitch; }
      public void setDistributedVirtualSwitch(com.vmware.vim.binding.vmodl.ManagedObjectReference distributedVirtualSwitch) { this.distributedVirtualSwitch = distributedVirtualSwitch; }
   }
}
