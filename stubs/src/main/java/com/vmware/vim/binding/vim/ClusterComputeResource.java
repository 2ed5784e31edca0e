/* Stand-in for the virtualization API binding type ClusterComputeResource: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ClusterComputeResource extends com.vmware.vim.binding.vim.ComputeResource {
   com.vmware.vim.binding.vim.ComputeResource.ConfigInfo getConfigurationEx();
}
