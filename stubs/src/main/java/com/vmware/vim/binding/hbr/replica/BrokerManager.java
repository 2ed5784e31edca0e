/* Stand-in for the replication (HBR) server's generated API: BrokerManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface BrokerManager extends ManagedObject {
   void addServerMappings(GroupServerMappingSpec[] specs, Future<ManagedObjectReference> arg1);
   void deleteServerMappings(String[] groupIds, Future<ManagedObjectReference> arg1);
   void dumpServerMappings(Future<ManagedObjectReference> arg0);
   ManagedObjectReference setPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs);
   ManagedObjectReference removePrimaryHosts(String siteId, String[] hostIds);
   ManagedObjectReference addPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs);
   BrokerTokenVerificationSpec getTokenVerificationInfo();
}
