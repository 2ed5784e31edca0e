/*
 * Stand-in for one of the replication server API's recovery faults: VmxFileAlreadyExistsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class VmxFileAlreadyExistsFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmxFilePath;

   public VmxFileAlreadyExistsFault() {
   }

   public VmxFileAlreadyExistsFault(String message, String vmxFilePath) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmxFilePath = vmxFilePath;
   }

   public String getVmxFilePath() {
      return vmxFilePath;
   }

   public void setVmxFilePath(String vmxFilePath) {
      this.vmxFilePath = vmxFilePath;
   }
}
