/*
 * Stand-in for one of the storage-DRS facing API's faults: SdrsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hmsdrs.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class SdrsFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   private String originalMessage;

   public SdrsFault() {
   }

   public SdrsFault(String message) {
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
