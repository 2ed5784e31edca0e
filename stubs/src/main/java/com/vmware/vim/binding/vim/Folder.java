/* Stand-in for the virtualization API binding type Folder: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface Folder extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getChildEntity();
   com.vmware.vim.binding.vmodl.TypeName[] getChildType();
   com.vmware.vim.binding.vmodl.ManagedObjectReference registerVm(String path, String name, boolean asTemplate, com.vmware.vim.binding.vmodl.ManagedObjectReference pool, com.vmware.vim.binding.vmodl.ManagedObjectReference host);
}
