/*
 * Stand-in for one of the replication server API's storage-DRS move faults: MoveCanceled,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.sdrs.fault;

public class MoveCanceled extends SdrsFault {
   private static final long serialVersionUID = 1L;

   public MoveCanceled() {
   }

   public MoveCanceled(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
