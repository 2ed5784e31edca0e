/*
 * Stand-in for one of the replication server API's recovery faults: ReconfigureVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class ReconfigureVmFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmMoId;
   private String vmName;

   public ReconfigureVmFault() {
   }

   public ReconfigureVmFault(String message, String vmMoId, String vmName) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmMoId = vmMoId;
      this.vmName = vmName;
   }

   public String getVmMoId() {
      return vmMoId;
   }

   public void setVmMoId(String vmMoId) {
      this.vmMoId = vmMoId;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
