/*
 * Stand-in for one of the replication server API's faults: InvalidSpecOverwriteSourceVmFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hms.fault;

public class InvalidSpecOverwriteSourceVmFault extends InvalidSpecFault {
   private static final long serialVersionUID = 1L;

   public InvalidSpecOverwriteSourceVmFault() {
   }
}
