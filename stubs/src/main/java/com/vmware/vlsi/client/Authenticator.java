/* Stand-in for the helper library's login strategy of a connection: this base logs in nowhere
 * (the server is used anonymously); subclasses log in after the client is made and out before it
 * is closed. */
package com.vmware.vlsi.client;

import com.vmware.vim.vmomi.client.Client;

public class Authenticator {
   public void login(Client client) throws Exception {
   }

   public void logout(Client client) {
   }
}
