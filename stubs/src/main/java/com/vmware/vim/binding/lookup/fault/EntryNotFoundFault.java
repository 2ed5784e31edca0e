/*
 * Stand-in for one of the lookup service API's faults: EntryNotFoundFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.lookup.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class EntryNotFoundFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public EntryNotFoundFault() {
   }
}
