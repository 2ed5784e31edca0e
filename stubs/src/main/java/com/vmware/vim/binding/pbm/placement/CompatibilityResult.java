/* Stand-in for the storage-policy service's generated API: CompatibilityResult, written from its uses in this project. */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.MethodFault;

public class CompatibilityResult {
   public MethodFault[] error;

   public MethodFault[] getError() {
      return error;
   }
   public void setError(MethodFault[] error) {
      this.error = error;
   }
}
