/*
 * Stand-in for one of the replication server API's site and server connection faults: PbmConnectionFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.remote.fault;

import com.vmware.vim.binding.hms.fault.HmsMethodFault;

public class PbmConnectionFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public PbmConnectionFault() {
   }

   public PbmConnectionFault(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
