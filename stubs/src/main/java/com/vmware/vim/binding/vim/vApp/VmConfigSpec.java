/* Stand-in for the virtualization API binding type vApp.VmConfigSpec: data object (plain bean), the
 * changes to a VM's OVF environment settings. */

package com.vmware.vim.binding.vim.vApp;

public class VmConfigSpec {
   public com.vmware.vim.binding.vim.vApp.PropertySpec[] property;
   public com.vmware.vim.binding.vim.vApp.PropertySpec[] getProperty() { return property; }
   public void setProperty(com.vmware.vim.binding.vim.vApp.PropertySpec[] property) { this.property = property; }
}
