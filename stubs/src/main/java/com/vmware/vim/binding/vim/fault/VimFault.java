/*
 * Stand-in for one of the virtualization manager API's faults: VimFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VimFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public VimFault() {
   }
}
