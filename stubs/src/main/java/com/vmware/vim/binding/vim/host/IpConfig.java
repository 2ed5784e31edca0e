/* Stand-in for the virtualization API binding type host.IpConfig: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

/**
 * Keeps only addresses; the public type also carries the dhcp flag and subnetMask.
 */
public class IpConfig {
   public String ipAddress;
   public com.vmware.vim.binding.vim.host.IpConfig.IpV6AddressConfiguration ipV6Config;
   public String getIpAddress() { return ipAddress; }
   public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
   public com.vmware.vim.binding.vim.host.IpConfig.IpV6AddressConfiguration getIpV6Config() { return ipV6Config; }
   public void setIpV6Config(com.vmware.vim.binding.vim.host.IpConfig.IpV6AddressConfiguration ipV6Config) { this.ipV6Config = ipV6Config; }

   public static class IpV6AddressConfiguration {
      public com.vmware.vim.binding.vim.host.IpConfig.IpV6Address[] ipV6Address;
      public com.vmware.vim.binding.vim.host.IpConfig.IpV6Address[] getIpV6Address() { return ipV6Address; }
      public void setIpV6Address(com.vmware.vim.binding.vim.host.IpConfig.IpV6Address[] ipV6Address) { this.ipV6Address = ipV6Address; }
   }

   public static class IpV6Address {
      public String ipAddress;
      public String getIpAddress() { return ipAddress; }
      public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
   }
}
