/*
 * Stand-in for one of the replication server API's datastore faults: StorageNotAccessible,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

public class StorageNotAccessible extends StorageFault {
   private static final long serialVersionUID = 1L;

   public StorageNotAccessible() {
   }
}
