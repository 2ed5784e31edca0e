/*
 * Stand-in for one of the replication server API's recovery faults: NetworkAttachFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class NetworkAttachFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmName;

   public NetworkAttachFault() {
   }

   public NetworkAttachFault(String message, String vmName) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmName = vmName;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }
}
