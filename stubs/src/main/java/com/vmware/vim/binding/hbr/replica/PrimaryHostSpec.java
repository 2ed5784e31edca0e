/* Stand-in for the replication (HBR) server's generated API: PrimaryHostSpec, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class PrimaryHostSpec {
   public String hostId;
   public String thumbprint;

   public PrimaryHostSpec() {
   }

   public PrimaryHostSpec(String hostId, String thumbprint) {
      this.hostId = hostId;
      this.thumbprint = thumbprint;
   }

   public String getHostId() {
      return hostId;
   }
   public void setHostId(String hostId) {
      this.hostId = hostId;
   }
   public String getThumbprint() {
      return thumbprint;
   }
   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }
}
