/* Stand-in for the virtualization API binding type vm.FileInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

public class FileInfo {
   public String vmPathName;
   public String getVmPathName() { return vmPathName; }
   public void setVmPathName(String vmPathName) { this.vmPathName = vmPathName; }
}
