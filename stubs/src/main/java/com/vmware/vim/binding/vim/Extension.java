/* Stand-in for the virtualization API binding type Extension: data object (plain bean) */

package com.vmware.vim.binding.vim;

/**
 * Lacks version, subjectName and lastHeartbeatTime, which the vSphere extension object also
 * carries.
 */
public class Extension {
   public String key;
   public com.vmware.vim.binding.vim.Description description;
   public com.vmware.vim.binding.vim.Extension.ServerInfo[] server;
   public com.vmware.vim.binding.vim.Extension.ClientInfo[] client;
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public com.vmware.vim.binding.vim.Description getDescription() { return description; }
   public void setDescription(com.vmware.vim.binding.vim.Description description) { this.description = description; }
   public com.vmware.vim.binding.vim.Extension.ServerInfo[] getServer() { return server; }
   public void setServer(com.vmware.vim.binding.vim.Extension.ServerInfo[] server) { this.server = server; }
   public com.vmware.vim.binding.vim.Extension.ClientInfo[] getClient() { return client; }
   public void setClient(com.vmware.vim.binding.vim.Extension.ClientInfo[] client) { this.client = client; }

   public static class ServerInfo {
      public String url;
      public String type;
      public String company;
      public String serverThumbprint;
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String getCompany() { return company; }
      public void setCompany(String company) { this.company = company; }
      public String getServerThumbprint() { return serverThumbprint; }
      public void setServerThumbprint(String serverThumbprint) { this.serverThumbprint = serverThumbprint; }
   }

   public static class ClientInfo {
      public String type;
      public String url;
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
   }
}
