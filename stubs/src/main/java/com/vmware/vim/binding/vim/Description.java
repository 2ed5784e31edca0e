/* Stand-in for the virtualization API binding type Description: data object (plain bean) */

package com.vmware.vim.binding.vim;

public class Description {
   public String label;
   public String summary;
   public String getLabel() { return label; }
   public void setLabel(String label) { this.label = label; }
   public String getSummary() { return summary; }
   public void setSummary(String summary) { this.summary = summary; }
}
