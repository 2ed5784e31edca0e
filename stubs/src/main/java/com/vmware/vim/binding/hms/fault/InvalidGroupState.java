/*
 * Stand-in for one of the replication server API's faults: InvalidGroupState,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidGroupState extends HmsRuntimeFault {
   private static final long serialVersionUID = 1L;

   public InvalidGroupState() {
   }

   public InvalidGroupState(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
