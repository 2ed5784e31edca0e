/* Stand-in for the virtualization API binding type host.NetworkInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class NetworkInfo {
   public com.vmware.vim.binding.vim.host.VirtualNic[] consoleVnic;
   public com.vmware.vim.binding.vim.host.VirtualNic[] getConsoleVnic() { return consoleVnic; }
   public void setConsoleVnic(com.vmware.vim.binding.vim.host.VirtualNic[] consoleVnic) { this.consoleVnic = consoleVnic; }
}
