/* Stand-in for the virtualization API binding type host.HardwareInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class HardwareInfo {
   public com.vmware.vim.binding.vim.host.SystemInfo systemInfo;
   public com.vmware.vim.binding.vim.host.SystemInfo getSystemInfo() { return systemInfo; }
   public void setSystemInfo(com.vmware.vim.binding.vim.host.SystemInfo systemInfo) { this.systemInfo = systemInfo; }
}
