/* Stand-in for the replication (HBR) server's generated API: GroupServerMappingSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class GroupServerMappingSpec {
   public String groupId;
   public GroupServerMappingSpec.ServerSpec[] servers;
   public String trustedSite;

   public String getGroupId() {
      return groupId;
   }
   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }
   public GroupServerMappingSpec.ServerSpec[] getServers() {
      return servers;
   }
   public void setServers(GroupServerMappingSpec.ServerSpec[] servers) {
      this.servers = servers;
   }
   public String getTrustedSite() {
      return trustedSite;
   }
   public void setTrustedSite(String trustedSite) {
      this.trustedSite = trustedSite;
   }

   public static class ServerSpec {
      public String address;
      public AuthSpec auth;
      public int port;
      public String serverId;

      public String getAddress() {
         return address;
      }
      public void setAddress(String address) {
         this.address = address;
      }
      public AuthSpec getAuth() {
         return auth;
      }
      public void setAuth(AuthSpec auth) {
         this.auth = auth;
      }
      public int getPort() {
         return port;
      }
      public void setPort(int port) {
         this.port = port;
      }
      public String getServerId() {
         return serverId;
      }
      public void setServerId(String serverId) {
         this.serverId = serverId;
      }
   }
}
