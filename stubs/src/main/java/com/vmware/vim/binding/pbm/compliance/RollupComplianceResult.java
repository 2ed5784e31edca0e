/* Stand-in for the storage-policy service's generated API: RollupComplianceResult, written from its uses in this project. */
package com.vmware.vim.binding.pbm.compliance;

public class RollupComplianceResult {
   public ComplianceResult[] result;

   public ComplianceResult[] getResult() {
      return result;
   }
   public void setResult(ComplianceResult[] result) {
      this.result = result;
   }
}
