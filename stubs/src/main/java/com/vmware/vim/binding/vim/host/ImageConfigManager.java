/* Stand-in for the virtualization API binding type host.ImageConfigManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

public interface ImageConfigManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   void fetchSoftwarePackages(com.vmware.vim.vmomi.core.Future<com.vmware.vim.binding.vim.host.SoftwarePackage[]> f);
}
