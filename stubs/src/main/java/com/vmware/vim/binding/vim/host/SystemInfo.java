/* Stand-in for the virtualization API binding type host.SystemInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class SystemInfo {
   public String uuid;
   public String getUuid() { return uuid; }
   public void setUuid(String uuid) { this.uuid = uuid; }
}
