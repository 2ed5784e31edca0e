/* Stand-in for the lookup service API's service content data object. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent {
   public ManagedObjectReference serviceRegistration;

   public ManagedObjectReference getServiceRegistration() {
      return serviceRegistration;
   }

   public void setServiceRegistration(ManagedObjectReference serviceRegistration) {
      this.serviceRegistration = serviceRegistration;
   }
}
