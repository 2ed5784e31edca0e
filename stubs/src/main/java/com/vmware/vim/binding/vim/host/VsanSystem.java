/* Stand-in for the virtualization API binding type host.VsanSystem: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface VsanSystem extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.vsan.host.ConfigInfo getConfig();
}
