/*
 * Stand-in for one of the replication server API's faults: HmsRuntimeFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class HmsRuntimeFault extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private String originalMessage;

   public HmsRuntimeFault() {
   }

   public HmsRuntimeFault(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }

   public String getOriginalMessage() {
      return originalMessage;
   }

   public void setOriginalMessage(String originalMessage) {
      this.originalMessage = originalMessage;
   }
}
