/* Stand-in for the virtualization API binding type view.ManagedObjectView: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.view;

public interface ManagedObjectView extends com.vmware.vim.binding.vim.view.View {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getView();
}
