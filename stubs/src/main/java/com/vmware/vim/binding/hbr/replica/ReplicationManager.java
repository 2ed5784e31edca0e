/* Stand-in for the replication (HBR) server's generated API: ReplicationManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ReplicationManager extends ManagedObject {
   String getReplicationTrafficIpAddress();
   ManagedObjectReference getStorageManager();
   ManagedObjectReference loadReplicationGroup(GroupSpec spec);
   ManagedObjectReference[] getReplicationGroups();
   ManagedObjectReference addPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs);
   ManagedObjectReference removePrimaryHosts(String siteId, String[] hostIds);
   ManagedObjectReference setPrimaryHosts(String siteId, PrimaryHostSpec[] hostSpecs);
   ManagedObjectReference getPropertyCollector();
   ServerStats getServerStats();
   ServerDetails getServerDetails();
   ManagedObjectReference loadGroup(String groupId, String datastoreUuid, boolean force, Object arg3);
   void addBrokerTokenVerificationInfo(BrokerTokenVerificationSpec[] specs, Future<ManagedObjectReference> f);
   GroupStats[] queryGroupsStats(String[] groupIds);
}
