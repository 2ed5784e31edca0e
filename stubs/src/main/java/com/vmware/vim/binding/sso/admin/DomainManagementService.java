/* Stand-in for the SSO admin API's domain management managed object. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface DomainManagementService extends ManagedObject {
   String getSystemDomainName();
}
