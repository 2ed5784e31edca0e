/*
 * Stand-in for one of the virtualization manager API's faults: ReplicationConfigFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class ReplicationConfigFault extends VimFault {
   private static final long serialVersionUID = 1L;

   public ReplicationConfigFault() {
   }
}
