/* Stand-in for the service-API service-account management service: creates and deletes service accounts
 * (AlreadyExists / NotFound when the name is taken / unknown). */
package com.vmware.vcenter.svcaccountmgmt;

// served through the remote-call runtime like the other services, hence a managed object there

public interface ServiceAccount extends com.vmware.vim.binding.vmodl.ManagedObject {

   ServiceAccountTypes.OutputSpec create(ServiceAccountTypes.CreateSpec spec);

   void delete(ServiceAccountTypes.DeleteSpec spec);
}
