/* Stand-in for the virtualization API binding type storageDrs.StoragePlacementSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

/**
 * Lacks the public spec's vm, cloneName, cloneSpec and relocateSpec, which the reconfigure,
 * relocate and clone types rely on.
 */
public class StoragePlacementSpec {
   public String type;
   public com.vmware.vim.binding.vim.vm.ConfigSpec configSpec;
   public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec podSelectionSpec;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference resourcePool;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference folder;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference host;
   public String getType() { return type; }
   public void setType(String type) { this.type = type; }
   public com.vmware.vim.binding.vim.vm.ConfigSpec getConfigSpec() { return configSpec; }
   public void setConfigSpec(com.vmware.vim.binding.vim.vm.ConfigSpec configSpec) { this.configSpec = configSpec; }
   public com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec getPodSelectionSpec() { return podSelectionSpec; }
   public void setPodSelectionSpec(com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec podSelectionSpec) { this.podSelectionSpec = podSelectionSpec; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getResourcePool() { return resourcePool; }
   public void setResourcePool(com.vmware.vim.binding.vmodl.ManagedObjectReference resourcePool) { this.resourcePool = resourcePool; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getFolder() { return folder; }
   public void setFolder(com.vmware.vim.binding.vmodl.ManagedObjectReference folder) { this.folder = folder; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getHost() { return host; }
   public void setHost(com.vmware.vim.binding.vmodl.ManagedObjectReference host) { this.host = host; }

   public static enum PlacementType {
      create, reconfigure, relocate, clone;
   }
}
