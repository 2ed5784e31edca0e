/* Stand-in for the virtualization API binding type vApp.VmConfigInfo: data object (plain bean), the
 * OVF environment settings of a VM. */

package com.vmware.vim.binding.vim.vApp;

public class VmConfigInfo {
   public com.vmware.vim.binding.vim.vApp.PropertyInfo[] property;
   public com.vmware.vim.binding.vim.vApp.PropertyInfo[] getProperty() { return property; }
   public void setProperty(com.vmware.vim.binding.vim.vApp.PropertyInfo[] property) { this.property = property; }
}
