/*
 * Stand-in for one of the virtualization manager API's faults: ReplicationVmConfigFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class ReplicationVmConfigFault extends ReplicationConfigFault {
   private static final long serialVersionUID = 1L;

   private String reason;

   public ReplicationVmConfigFault() {
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }

   /** The values the reason property takes. */
   public enum ReasonForFault {
      replicationNotEnabled,
      replicationAlreadyEnabled
   }
}
