/*
 * Stand-in for one of the virtualization manager API's faults: InvalidName,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

public class InvalidName extends VimFault {
   private static final long serialVersionUID = 1L;

   public InvalidName() {
   }
}
