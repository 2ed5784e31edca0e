/*
 * Stand-in for one of the replication server API's faults: VmReconfigurationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmReconfigurationFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private String groupMoId;
   private String vmMoId;

   public VmReconfigurationFault() {
   }

   public VmReconfigurationFault(String message, String groupName, String groupMoId, String vmMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.groupMoId = groupMoId;
      this.vmMoId = vmMoId;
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

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
      this.vmMoId = vmMoId;
   }
}
