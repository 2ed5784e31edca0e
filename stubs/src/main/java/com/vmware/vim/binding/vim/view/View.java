/* Stand-in for the virtualization API binding type view.View: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.view;

public interface View extends com.vmware.vim.binding.vmodl.ManagedObject {
   void destroyView();
}
