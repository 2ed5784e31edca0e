/*
 * Stand-in for one of the generated API's core runtime faults: NotSupported,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NotSupported() {
   }
}
