/* Stand-in for the SSO admin client factory. */
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {
   AdminClient createAdminClient();
}
