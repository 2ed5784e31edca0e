/* Stand-in for the virtualization API binding type ComputeResource: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ComputeResource extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference getEnvironmentBrowser();
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getHost();
   com.vmware.vim.binding.vmodl.ManagedObjectReference getResourcePool();
   Boolean isLifecycleManaged();

   public static class ConfigInfo {
   }
}
