/*
 * Stand-in for one of the replication server API's recovery faults: OngoingTestRecoveryFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class OngoingTestRecoveryFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private String groupMoId;

   public OngoingTestRecoveryFault() {
   }

   public OngoingTestRecoveryFault(String message, String groupName, String groupMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.groupMoId = groupMoId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getGroupMoId() {
      return groupMoId;
   }

   public void setGroupMoId(String groupMoId) {
      this.groupMoId = groupMoId;
   }
}
