/*
 * Stand-in for one of the replication server API's faults: NewDiskAddedFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class NewDiskAddedFault extends HmsMethodFault {
   private static final long serialVersionUID = 1L;

   public NewDiskAddedFault() {
   }
}
