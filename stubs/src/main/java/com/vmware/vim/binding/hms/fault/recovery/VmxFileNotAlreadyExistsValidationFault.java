/*
 * Stand-in for one of the replication server API's recovery faults: VmxFileNotAlreadyExistsValidationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class VmxFileNotAlreadyExistsValidationFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmxFileName;

   public VmxFileNotAlreadyExistsValidationFault() {
   }

   public VmxFileNotAlreadyExistsValidationFault(String message, String vmxFileName) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmxFileName = vmxFileName;
   }

   public String getVmxFileName() {
      return vmxFileName;
   }

   public void setVmxFileName(String vmxFileName) {
      this.vmxFileName = vmxFileName;
   }
}
