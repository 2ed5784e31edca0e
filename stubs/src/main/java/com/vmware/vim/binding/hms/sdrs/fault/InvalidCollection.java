/*
 * Stand-in for one of the replication server API's storage-DRS move faults: InvalidCollection,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.sdrs.fault;

public class InvalidCollection extends SdrsFault {
   private static final long serialVersionUID = 1L;

   public InvalidCollection() {
   }

   public InvalidCollection(String message) {
      setOriginalMessage(message);
      setMessage(message);
   }
}
