/* Stand-in for the virtualization API binding type ResourcePool: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ResourcePool extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference getOwner();
}
