/* Stand-in for the SSO admin API's service instance managed object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
   ServiceContent retrieveServiceContent();
}
