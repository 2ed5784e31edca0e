/*
 * Stand-in for one of the replication (HBR) server API's faults: GroupFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

public class GroupFault extends HbrFault {
   private static final long serialVersionUID = 1L;

   private String groupId;

   public GroupFault() {
   }

   public String getGroupId() {
      return groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }
}
