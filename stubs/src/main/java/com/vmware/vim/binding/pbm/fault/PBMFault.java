/*
 * Stand-in for one of the storage policy API's faults: PBMFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.pbm.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class PBMFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public PBMFault() {
   }
}
