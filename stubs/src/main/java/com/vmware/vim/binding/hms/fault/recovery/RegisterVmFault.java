/*
 * Stand-in for one of the replication server API's recovery faults: RegisterVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class RegisterVmFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmName;
   private String vmxFilePath;

   public RegisterVmFault() {
   }

   public RegisterVmFault(String message, String vmName, String vmxFilePath) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmName = vmName;
      this.vmxFilePath = vmxFilePath;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }

   public String getVmxFilePath() {
      return vmxFilePath;
   }

   public void setVmxFilePath(String vmxFilePath) {
      this.vmxFilePath = vmxFilePath;
   }
}
