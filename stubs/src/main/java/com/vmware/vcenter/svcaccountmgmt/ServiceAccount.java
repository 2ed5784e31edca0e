/* Stand-in for the service-API service-account management service: creates and deletes service accounts
 * (AlreadyExists / NotFound when the name is taken / unknown). */
package com.vmware.vcenter.svcaccountmgmt;

public interface ServiceAccount {

   ServiceAccountTypes.OutputSpec create(ServiceAccountTypes.CreateSpec spec);

   void delete(ServiceAccountTypes.DeleteSpec spec);
}
