/*
 * Stand-in for one of the replication server API's faults: ReplicationNotSupportedForVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class ReplicationNotSupportedForVmFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String reason;

   public ReplicationNotSupportedForVmFault() {
   }

   public ReplicationNotSupportedForVmFault(String message, String reason) {
      setOriginalMessage(message);
      setMessage(message);
      this.reason = reason;
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }
}
