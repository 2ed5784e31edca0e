/* Stand-in for the session library's connection state to the virtualization manager: client, version,
 * its service instance and service content. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

public class VcConnectionContext extends ConnectionContext {
   private final ServiceInstance si;
   private final ServiceInstanceContent sic;
   private volatile UserSession userSession;

   public VcConnectionContext(Client vmomiClient, VmodlVersion version, ServiceInstance si,
         ServiceInstanceContent sic) {
      super(vmomiClient, version);
      this.si = si;
      this.sic = sic;
   }

   public ServiceInstance getSi() {
      return si;
   }

   public ServiceInstanceContent getSic() {
      return sic;
   }

   /** The VC session of this connection once logged in, else null. */
   public UserSession getUserSession() {
      return userSession;
   }

   public void setUserSession(UserSession userSession) {
      this.userSession = userSession;
   }
}
