/*
 * Stand-in for one of the replication server API's site and server connection faults: HbrServerUnavailableFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class HbrServerUnavailableFault extends HbrServerFault {
   private static final long serialVersionUID = 1L;

   public HbrServerUnavailableFault() {
   }

   public HbrServerUnavailableFault(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
