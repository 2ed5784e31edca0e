/*
 * Stand-in for one of the replication server API's storage-DRS move faults: CannotMoveAcrossHosts,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.sdrs.fault;

public class CannotMoveAcrossHosts extends SdrsFault {
   private static final long serialVersionUID = 1L;

   public CannotMoveAcrossHosts() {
   }

   public CannotMoveAcrossHosts(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
