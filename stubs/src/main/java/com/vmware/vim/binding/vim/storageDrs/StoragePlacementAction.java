/* Stand-in for the virtualization API binding type storageDrs.StoragePlacementAction: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

public class StoragePlacementAction extends com.vmware.vim.binding.vim.cluster.Action {
   public com.vmware.vim.binding.vim.vm.RelocateSpec relocateSpec;
   public com.vmware.vim.binding.vim.vm.RelocateSpec getRelocateSpec() { return relocateSpec; }
   public void setRelocateSpec(com.vmware.vim.binding.vim.vm.RelocateSpec relocateSpec) { this.relocateSpec = relocateSpec; }
}
