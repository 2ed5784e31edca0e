/* Stand-in for the replication (HBR) server's generated API: HostSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class HostSpec {
   public String[] hostAddresses;
   public String hostAuth;
   public String hostId;

   public String[] getHostAddresses() {
      return hostAddresses;
   }
   public void setHostAddresses(String[] hostAddresses) {
      this.hostAddresses = hostAddresses;
   }
   public String getHostAuth() {
      return hostAuth;
   }
   public void setHostAuth(String hostAuth) {
      this.hostAuth = hostAuth;
   }
   public String getHostId() {
      return hostId;
   }
   public void setHostId(String hostId) {
      this.hostId = hostId;
   }
}
