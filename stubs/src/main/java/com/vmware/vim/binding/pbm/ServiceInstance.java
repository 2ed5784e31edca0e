/* Stand-in for the storage-policy service's generated API: ServiceInstance, written from its uses in this project. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
   ServiceInstanceContent retrieveContent();
   ServiceInstanceContent getContent();
}
