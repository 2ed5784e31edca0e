/*
 * Stand-in for one of the replication (HBR) server API's faults: HbrFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.hbr.replica.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class HbrFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public HbrFault() {
   }
}
