/*
 * Stand-in for one of the replication server API's faults: AlreadyReplicatedVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class AlreadyReplicatedVmFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private String groupMoId;
   private String vmName;

   public AlreadyReplicatedVmFault() {
   }

   public AlreadyReplicatedVmFault(String message, String groupName, String groupMoId, String vmName) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.groupMoId = groupMoId;
      this.vmName = vmName;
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

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
