/*
 * Stand-in for one of the replication server API's datastore faults: TargetPathAlreadyExists,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault.datastore;

public class TargetPathAlreadyExists extends StorageFault {
   private static final long serialVersionUID = 1L;

   public TargetPathAlreadyExists() {
   }
}
