/* Stand-in for the virtualization API binding type ProxyService: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface ProxyService extends com.vmware.vim.binding.vmodl.ManagedObject {
   void removeEndpoint(com.vmware.vim.binding.vim.ProxyService.EndpointSpec endpoint);
   void createEndpoint(com.vmware.vim.binding.vim.ProxyService.EndpointSpec endpoint);

   public static class EndpointSpec {
      public String serverNamespace;
      public String accessMode;
      public String getServerNamespace() { return serverNamespace; }
      public void setServerNamespace(String serverNamespace) { this.serverNamespace = serverNamespace; }
      public String getAccessMode() { return accessMode; }
      public void setAccessMode(String accessMode) { this.accessMode = accessMode; }
   }

   public static class RemoteTunnelSpec extends com.vmware.vim.binding.vim.ProxyService.EndpointSpec {
      public String hostName;
      public int port;
      public RemoteTunnelSpec() { }
      public RemoteTunnelSpec(String serverNamespace, String accessMode, String hostName, int port) { this.serverNamespace = serverNamespace; this.accessMode = accessMode; this.hostName = hostName; this.port = port; }
      public String getHostName() { return hostName; }
      public void setHostName(String hostName) { this.hostName = hostName; }
      public int getPort() { return port; }
      public void setPort(int port) { this.port = port; }
   }

   public static enum AccessMode {
      httpOnly;
   }
}
