/*
 * Stand-in for one of the single sign-on API's faults: InvalidPrincipalFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.sso.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidPrincipalFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public InvalidPrincipalFault() {
   }
}
