/* Stand-in for the replication (HBR) server's generated API: BrokerManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface BrokerManager extends ManagedObject {
   void addServerMappings(GroupServerMappingSpec[] arg0, Future<ManagedObjectReference> arg1);
   void deleteServerMappings(String[] arg0, Future<ManagedObjectReference> arg1);
   void dumpServerMappings(Future<ManagedObjectReference> arg0);
   ManagedObjectReference setPrimaryHosts(String arg0, PrimaryHostSpec[] arg1);
   ManagedObjectReference removePrimaryHosts(String arg0, String[] arg1);
   ManagedObjectReference addPrimaryHosts(String arg0, PrimaryHostSpec[] arg1);
   BrokerTokenVerificationSpec getTokenVerificationInfo();
}
