/* Stand-in for the SSO admin API's configuration of the token service: the certificates its tokens are
 * signed with (base64 DER). */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ConfigurationManagementService extends ManagedObject {
   String[] getIssuersCertificates();
}
