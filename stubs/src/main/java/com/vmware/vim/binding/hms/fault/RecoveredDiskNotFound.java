/*
 * Stand-in for one of the replication server API's faults: RecoveredDiskNotFound,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class RecoveredDiskNotFound extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public RecoveredDiskNotFound() {
   }
}
