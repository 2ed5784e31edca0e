/* Stand-in for the virtualization API binding type net.IpConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.net;

public class IpConfigInfo {
   public com.vmware.vim.binding.vim.net.IpConfigInfo.IpAddress[] ipAddress;
   public com.vmware.vim.binding.vim.net.IpConfigInfo.IpAddress[] getIpAddress() { return ipAddress; }
   public void setIpAddress(com.vmware.vim.binding.vim.net.IpConfigInfo.IpAddress[] ipAddress) { this.ipAddress = ipAddress; }

   /**
    * Lacks prefixLength, origin and state of the public address.
    */
   public static class IpAddress {
      public String ipAddress;
      public String getIpAddress() { return ipAddress; }
      public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
   }
}
