/*
 * Stand-in for one of the replication server API's faults: VmShutdownTimedOutFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class VmShutdownTimedOutFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   private String vmName;
   private int timeoutSeconds;

   public VmShutdownTimedOutFault() {
   }

   public VmShutdownTimedOutFault(String message, String vmName, int timeoutSeconds) {
      setOriginalMessage(message);
      setMessage(message);
      this.vmName = vmName;
      this.timeoutSeconds = timeoutSeconds;
   }

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }

   public int getTimeoutSeconds() {
      return timeoutSeconds;
   }

   public void setTimeoutSeconds(int timeoutSeconds) {
      this.timeoutSeconds = timeoutSeconds;
   }
}
