/*
 * Stand-in for one of the virtualization manager API's faults: ReplicationVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class ReplicationVmFault extends VimFault {
   private static final long serialVersionUID = 1L;

   private String reason;
   private String state;

   public ReplicationVmFault() {
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }

   /** The values the reason property takes. */
   public enum ReasonForFault {
      poweredOff,
      poweredOn,
      invalidState
   }
}
