/*
 * Stand-in for one of the replication server API's storage-DRS move faults: SdrsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.sdrs.fault;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class SdrsFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public SdrsFault() {
   }

   public SdrsFault(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
