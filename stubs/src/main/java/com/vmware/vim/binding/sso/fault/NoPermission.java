/*
 * Stand-in for one of the single sign-on API's faults: NoPermission,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.sso.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NoPermission extends RuntimeFault {
   private static final long serialVersionUID = 1L;

   public NoPermission() {
   }
}
