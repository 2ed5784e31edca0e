/* Stand-in for the replication (HBR) server's generated API: DormantRepSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class DormantRepSpec {
   public String dormantReplicationId;
   public IdentMapping[] replicationDiskIdsMap;

   public DormantRepSpec() {
   }

   public DormantRepSpec(String dormantReplicationId, IdentMapping[] replicationDiskIdsMap) {
      this.dormantReplicationId = dormantReplicationId;
      this.replicationDiskIdsMap = replicationDiskIdsMap;
   }

   public String getDormantReplicationId() {
      return dormantReplicationId;
   }
   public void setDormantReplicationId(String dormantReplicationId) {
      this.dormantReplicationId = dormantReplicationId;
   }
   public IdentMapping[] getReplicationDiskIdsMap() {
      return replicationDiskIdsMap;
   }
   public void setReplicationDiskIdsMap(IdentMapping[] replicationDiskIdsMap) {
      this.replicationDiskIdsMap = replicationDiskIdsMap;
   }
}
