/* Stand-in for the inventory (query) service client: the tag manager of the service and the
 * remote-call client underneath. */
package com.vmware.vim.query.client;

import com.vmware.vim.binding.dataservice.tagging.TagManager;

public interface Client {
   AuthenticationManager getAuthenticationManager();

   TagManager getTagManager();

   com.vmware.vim.vmomi.client.Client getVmomiClient();

   void close();
}
