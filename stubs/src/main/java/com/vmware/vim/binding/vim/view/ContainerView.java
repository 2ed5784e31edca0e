/* Stand-in for the virtualization API binding type view.ContainerView: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.view;

public interface ContainerView extends com.vmware.vim.binding.vim.view.ManagedObjectView {
}
