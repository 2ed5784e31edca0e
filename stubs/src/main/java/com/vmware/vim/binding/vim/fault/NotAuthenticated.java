/*
 * Stand-in for one of the virtualization manager API's faults: NotAuthenticated,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotAuthenticated extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NotAuthenticated() {
   }
}
