/* Stand-in for the virtualization API binding type vApp.PropertySpec: data object (plain bean), one
 * change to a VM's OVF environment properties (add, edit or remove, by removeKey). */

package com.vmware.vim.binding.vim.vApp;

public class PropertySpec extends com.vmware.vim.binding.vim.option.ArrayUpdateSpec {
   public com.vmware.vim.binding.vim.vApp.PropertyInfo info;
   public com.vmware.vim.binding.vim.vApp.PropertyInfo getInfo() { return info; }
   public void setInfo(com.vmware.vim.binding.vim.vApp.PropertyInfo info) { this.info = info; }
}
