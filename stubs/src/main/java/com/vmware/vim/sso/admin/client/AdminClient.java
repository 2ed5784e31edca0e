/* Stand-in for the SSO admin client. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.ServerConfigurator;

public interface AdminClient {
   ServerConfigurator getServerConfigurator();

   /** Closes the client's connection. */
   void dispose();
}
