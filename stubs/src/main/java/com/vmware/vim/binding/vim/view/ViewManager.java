/* Stand-in for the virtualization API binding type view.ViewManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.view;

public interface ViewManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference createContainerView(com.vmware.vim.binding.vmodl.ManagedObjectReference container, com.vmware.vim.binding.vmodl.TypeName[] type, boolean recursive);
}
