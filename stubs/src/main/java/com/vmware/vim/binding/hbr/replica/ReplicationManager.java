/* Stand-in for the replication (HBR) server's generated API: ReplicationManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {
   String getReplicationTrafficIpAddress();
   ManagedObjectReference getStorageManager();
   ManagedObjectReference loadReplicationGroup(GroupSpec arg0);
   ManagedObjectReference[] getReplicationGroups();
   ManagedObjectReference addPrimaryHosts(String arg0, PrimaryHostSpec[] arg1);
   ManagedObjectReference removePrimaryHosts(String arg0, String[] arg1);
   ManagedObjectReference setPrimaryHosts(String arg0, PrimaryHostSpec[] arg1);
   ManagedObjectReference getPropertyCollector();
   ServerStats getServerStats();
   ServerDetails getServerDetails();
   ManagedObjectReference loadGroup(String arg0, String arg1, boolean arg2, Object arg3);
   void addBrokerTokenVerificationInfo(BrokerTokenVerificationSpec[] specs, Future<ManagedObjectReference> f);
   GroupStats[] queryGroupsStats(String[] groupIds);
}
