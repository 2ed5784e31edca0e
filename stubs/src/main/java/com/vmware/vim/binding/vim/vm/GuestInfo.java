/* Stand-in for the virtualization API binding type vm.GuestInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Carries only the IP address, NIC list and host name, a small part of the real guest information.
 */
public class GuestInfo {
   public String ipAddress;
   public com.vmware.vim.binding.vim.vm.GuestInfo.NicInfo[] net;
   public String hostName;
   public String getIpAddress() { return ipAddress; }
   public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
   public com.vmware.vim.binding.vim.vm.GuestInfo.NicInfo[] getNet() { return net; }
   public void setNet(com.vmware.vim.binding.vim.vm.GuestInfo.NicInfo[] net) { this.net = net; }
   public String getHostName() { return hostName; }
   public void setHostName(String hostName) { this.hostName = hostName; }

   public static class NicInfo {
      public com.vmware.vim.binding.vim.net.IpConfigInfo ipConfig;
      public com.vmware.vim.binding.vim.net.IpConfigInfo getIpConfig() { return ipConfig; }
      public void setIpConfig(com.vmware.vim.binding.vim.net.IpConfigInfo ipConfig) { this.ipConfig = ipConfig; }
   }
}
