/* Stand-in for the inventory (query) service client's way of (re)authenticating a client. */
package com.vmware.vim.query.client;

public interface AuthenticationStrategy {
   void login(Client client);

   int getMaxLoginAttempts();
}
