/*
 * Stand-in for one of the replication server API's recovery faults: InvalidStateForSyncFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.recovery;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class InvalidStateForSyncFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public InvalidStateForSyncFault() {
   }
}
