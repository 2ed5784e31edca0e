/* Stand-in for the session library's state of one established connection: the remote-call client and
 * the API version agreed with the peer. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class ConnectionContext {
   private final Client vmomiClient;
   private final VmodlVersion version;

   public ConnectionContext(Client vmomiClient, VmodlVersion version) {
      this.vmomiClient = vmomiClient;
      this.version = version;
   }

   public Client getVmomiClient() {
      return vmomiClient;
   }

   public VmodlVersion getVersion() {
      return version;
   }
}
