/* Stand-in for the storage-policy service's generated API: ComplianceManager, written from its uses in this project. */
package com.vmware.vim.binding.pbm.compliance;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ComplianceManager extends ManagedObject {
   RollupComplianceResult[] fetchRollupComplianceResult(ServerObjectRef[] entities);
}
