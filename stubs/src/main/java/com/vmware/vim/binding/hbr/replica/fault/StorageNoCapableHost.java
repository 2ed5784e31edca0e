/*
 * Stand-in for one of the replication (HBR) server API's faults: StorageNoCapableHost,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

public class StorageNoCapableHost extends StorageFault {
   private static final long serialVersionUID = 1L;

   public StorageNoCapableHost() {
   }
}
