/* Stand-in for the virtualization API binding type Datacenter: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface Datacenter extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference[] getDatastore();
}
