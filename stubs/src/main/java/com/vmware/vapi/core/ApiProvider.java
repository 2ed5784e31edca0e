/* Stand-in for the service-API runtime's API provider: the client of one service-API endpoint. service-API calls travel
 * over the remote-call runtime like every other hop; each service-API service is served there as the
 * managed object whose type is the service interface's simple name and whose id is its full
 * name (e.g. ServiceAccount / com.vmware.vcenter.svcaccountmgmt.ServiceAccount). */
package com.vmware.vapi.core;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

public class ApiProvider {
   private final Client client;

   public ApiProvider(Client client) {
      this.client = client;
   }

   /** Proxy of the service-API service iface, sending its calls to the endpoint. */
   public <T> T createServiceStub(Class<T> iface) {
      ManagedObjectReference ref = new ManagedObjectReference(iface.getSimpleName(), iface.getName());
      return iface.cast(client.createStub(iface, ref));
   }

   public Client getClient() {
      return client;
   }
}
