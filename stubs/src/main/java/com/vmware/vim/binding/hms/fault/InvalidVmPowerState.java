/*
 * Stand-in for one of the replication server API's faults: InvalidVmPowerState,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidVmPowerState extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public InvalidVmPowerState() {
   }

   public InvalidVmPowerState(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
