/*
 * Stand-in for one of the virtualization manager API's faults: DatabaseError,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class DatabaseError extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public DatabaseError() {
   }
}
