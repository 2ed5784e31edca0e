/* Stand-in for the virtualization API binding type EnvironmentBrowser: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface EnvironmentBrowser extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.vm.ConfigOption queryConfigOption(String key, com.vmware.vim.binding.vmodl.ManagedObjectReference host);
}
