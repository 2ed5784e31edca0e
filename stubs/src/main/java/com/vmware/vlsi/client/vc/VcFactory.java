/* Stand-in for the helper library's factory of connections to the virtualization manager. */
package com.vmware.vlsi.client.vc;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vlsi.client.VlsiSettings;

public class VcFactory {
   /** Failures to connect or log in come as unchecked exceptions (callers declare none). */
   public VcConnection acquire(VlsiSettings settings) {
      try {
         return new VcConnection(settings);
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException("Unable to connect to " + settings.getHttpSettings().getUri() + ": " + e, e);
      }
   }

   static ServiceInstance serviceInstance(Client client) {
      return client.createStub(ServiceInstance.class, new ManagedObjectReference(
            client.getVmodlContext().getVmodlTypeMap().getVmodlType(ServiceInstance.class).getWsdlName(),
            "ServiceInstance"));
   }
}
