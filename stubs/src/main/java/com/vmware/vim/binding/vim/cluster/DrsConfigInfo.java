/* Stand-in for the virtualization API binding type cluster.DrsConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.cluster;

/**
 * The public type also holds a migration rate and advanced options, which this stub omits.
 */
public class DrsConfigInfo {
   public Boolean enabled;
   public com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior defaultVmBehavior;
   public Boolean getEnabled() { return enabled; }
   public void setEnabled(Boolean enabled) { this.enabled = enabled; }
   public com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior getDefaultVmBehavior() { return defaultVmBehavior; }
   public void setDefaultVmBehavior(com.vmware.vim.binding.vim.cluster.DrsConfigInfo.DrsBehavior defaultVmBehavior) { this.defaultVmBehavior = defaultVmBehavior; }

   public static enum DrsBehavior {
      manual, partiallyAutomated, fullyAutomated;
   }
}
