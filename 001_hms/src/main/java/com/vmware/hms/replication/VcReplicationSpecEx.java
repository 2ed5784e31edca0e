/*
 * Pairs a Group.VcReplicationSpec with an event partition id so the two can be passed around as
 * one value. Both fields are set only in the constructor.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

public class VcReplicationSpecEx {

   private Group.VcReplicationSpec vcReplicationSpec;

   private String eventPartitionId;

   public VcReplicationSpecEx(Group.VcReplicationSpec vcReplicationSpec, String eventPartitionId) {
      this.vcReplicationSpec = vcReplicationSpec;
      this.eventPartitionId = eventPartitionId;
   }

   public Group.VcReplicationSpec getVcReplicationSpec() {
      return vcReplicationSpec;
   }

   public String getEventPartitionId() {
      return eventPartitionId;
   }
}
