/* Stand-in for the storage-policy service's generated API: PlacementSolver, written from its uses in this project. */
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface PlacementSolver extends ManagedObject {
   CompatibilityResult[] checkRequirements(PlacementHub[] hubs, Object arg1, Requirement[] requirements);
}
