/*
 * Stand-in for one of the single sign-on admin API's faults: DuplicateSolutionCertificateFault,
 * a fault (exception) bean with the properties its callers read and set; serialises with Jackson.
 */
package com.vmware.vim.binding.sso.admin.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class DuplicateSolutionCertificateFault extends MethodFault {
   private static final long serialVersionUID = 1L;

   public DuplicateSolutionCertificateFault() {
   }
}
