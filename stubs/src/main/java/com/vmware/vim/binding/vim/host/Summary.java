/* Stand-in for the virtualization API binding type host.Summary: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class Summary {
   public com.vmware.vim.binding.vim.host.Summary.ConfigSummary config;
   public com.vmware.vim.binding.vim.host.Summary.ConfigSummary getConfig() { return config; }
   public void setConfig(com.vmware.vim.binding.vim.host.Summary.ConfigSummary config) { this.config = config; }

   /**
    * Unlike the public type, this lacks name and port.
    */
   public static class ConfigSummary {
      public String sslThumbprint;
      public String getSslThumbprint() { return sslThumbprint; }
      public void setSslThumbprint(String sslThumbprint) { this.sslThumbprint = sslThumbprint; }
   }
}
