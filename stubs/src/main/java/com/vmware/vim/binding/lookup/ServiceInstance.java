/* Stand-in for the lookup service API's service instance managed object. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
   ServiceContent retrieveServiceContent();
}
