/*
 * Stand-in for one of the replication (HBR) server API's faults: GroupDiskMismatch,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

public class GroupDiskMismatch extends GroupFault {
   private static final long serialVersionUID = 1L;

   public GroupDiskMismatch() {
   }
}
