/*
 * Stand-in for one of the replication server API's faults: FaultToleranceUnsupportedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class FaultToleranceUnsupportedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String groupName;
   private String vmMoId;

   public FaultToleranceUnsupportedFault() {
   }

   public FaultToleranceUnsupportedFault(String message, String groupName, String vmMoId) {
      setOriginalMessage(message);
      setMessage(message);
      this.groupName = groupName;
      this.vmMoId = vmMoId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
      this.vmMoId = vmMoId;
   }
}
