/* Stand-in for the session library's connection state to the storage-policy service. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.pbm.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class PbmConnectionContext extends ConnectionContext {
   private final ServiceInstanceContent sic;

   public PbmConnectionContext(Client vmomiClient, VmodlVersion version, ServiceInstanceContent sic) {
      super(vmomiClient, version);
      this.sic = sic;
   }

   public ServiceInstanceContent getSic() {
      return sic;
   }
}
