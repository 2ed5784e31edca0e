/* Stand-in for the virtualization API binding type vm.guest.GuestOperationsManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.vm.guest;

public interface GuestOperationsManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference getFileManager();
   com.vmware.vim.binding.vmodl.ManagedObjectReference getProcessManager();
}
