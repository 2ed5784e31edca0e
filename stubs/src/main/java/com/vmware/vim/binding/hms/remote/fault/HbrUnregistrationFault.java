/*
 * Stand-in for one of the replication server API's site and server connection faults: HbrUnregistrationFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

public class HbrUnregistrationFault extends HbrServerFault {
   private static final long serialVersionUID = 1L;

   public HbrUnregistrationFault() {
   }
}
