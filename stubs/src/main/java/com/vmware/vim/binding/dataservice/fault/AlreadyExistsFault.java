/*
 * Stand-in for one of the tagging data service API's faults: AlreadyExistsFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExistsFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public AlreadyExistsFault() {
   }
}
