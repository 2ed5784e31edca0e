/*
 * Stand-in for one of the replication server API's faults: InvalidSpecVmNotInGroupFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecVmNotInGroupFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   private String vmMoId;
   private String groupName;
   private String groupMoId;

   public InvalidSpecVmNotInGroupFault() {
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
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
}
