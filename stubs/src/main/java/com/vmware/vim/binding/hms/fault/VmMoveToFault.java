/*
 * Stand-in for one of the replication server API's faults: VmMoveToFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmMoveToFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String failedVmNames;

   public VmMoveToFault() {
   }

   public VmMoveToFault(String message, String failedVmNames) {
      setOriginalMessage(message);
      setMessage(message);
      this.failedVmNames = failedVmNames;
   }

   public String getFailedVmNames() {
      return failedVmNames;
   }

   public void setFailedVmNames(String failedVmNames) {
      this.failedVmNames = failedVmNames;
   }
}
