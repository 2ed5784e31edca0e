/* Stand-in for the virtualization API binding type ServiceInstance: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ServiceInstance extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.ServiceInstanceContent getContent();
   com.vmware.vim.binding.vim.InternalServiceInstanceContent retrieveInternalContent();
}
