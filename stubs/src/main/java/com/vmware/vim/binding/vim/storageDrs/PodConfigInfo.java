/* Stand-in for the virtualization API binding type storageDrs.PodConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.storageDrs;

public class PodConfigInfo {
   public boolean enabled;
   public boolean isEnabled() { return enabled; }
   public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
