/* Stand-in for the virtualization API binding type storageDrs.StoragePlacementResult: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

/**
 * Lacks the task field that the public result carries.
 */
public class StoragePlacementResult {
   public com.vmware.vim.binding.vim.cluster.Recommendation[] recommendations;
   public com.vmware.vim.binding.vim.cluster.DrsFaults drsFault;
   public com.vmware.vim.binding.vim.cluster.Recommendation[] getRecommendations() { return recommendations; }
   public void setRecommendations(com.vmware.vim.binding.vim.cluster.Recommendation[] recommendations) { this.recommendations = recommendations; }
   public com.vmware.vim.binding.vim.cluster.DrsFaults getDrsFault() { return drsFault; }
   public void setDrsFault(com.vmware.vim.binding.vim.cluster.DrsFaults drsFault) { this.drsFault = drsFault; }
}
