/*
 * Stand-in for one of the generated API's core runtime faults: SystemError,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SystemError extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   private String reason;

   public SystemError() {
   }

   public SystemError(String reason) {
      this.reason = reason;
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }
}
