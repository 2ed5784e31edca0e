/* Stand-in for the virtualization API binding type event.VmEventArgument: data object (plain bean) */

package com.vmware.vim.binding.vim.event;

public class VmEventArgument {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference vm;
   public String name;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVm() { return vm; }
   public void setVm(com.vmware.vim.binding.vmodl.ManagedObjectReference vm) { this.vm = vm; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
}
