/* Stand-in for the virtualization API binding type host.NetworkSystem: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface NetworkSystem extends com.vmware.vim.binding.vim.ExtensibleManagedObject {
   com.vmware.vim.binding.vim.host.NetCapabilities getCapabilities();
}
