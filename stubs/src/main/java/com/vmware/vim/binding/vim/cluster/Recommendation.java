/* Stand-in for the virtualization API binding type cluster.Recommendation: data object (plain bean) */

package com.vmware.vim.binding.vim.cluster;

public class Recommendation {
   public com.vmware.vim.binding.vim.cluster.Action[] action;
   public com.vmware.vim.binding.vim.cluster.Action[] getAction() { return action; }
   public void setAction(com.vmware.vim.binding.vim.cluster.Action[] action) { this.action = action; }
}
