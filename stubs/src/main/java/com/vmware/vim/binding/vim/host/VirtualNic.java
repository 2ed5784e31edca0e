/* Stand-in for the virtualization API binding type host.VirtualNic: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class VirtualNic {
   public String key;
   public com.vmware.vim.binding.vim.host.VirtualNic.Specification spec;
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public com.vmware.vim.binding.vim.host.VirtualNic.Specification getSpec() { return spec; }
   public void setSpec(com.vmware.vim.binding.vim.host.VirtualNic.Specification spec) { this.spec = spec; }

   /**
    * Holds only ip; the public spec also has mac, portgroup and mtu.
    */
   public static class Specification {
      public com.vmware.vim.binding.vim.host.IpConfig ip;
      public com.vmware.vim.binding.vim.host.IpConfig getIp() { return ip; }
      public void setIp(com.vmware.vim.binding.vim.host.IpConfig ip) { this.ip = ip; }
   }
}
