/*
 * Stand-in for one of the replication server API's faults: HmsMethodFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class HmsMethodFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   private String originalMessage;

   public HmsMethodFault() {
   }

   public HmsMethodFault(String message) {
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
