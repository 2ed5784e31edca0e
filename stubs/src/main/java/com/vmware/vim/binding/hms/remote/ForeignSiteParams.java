/* Stand-in for the replication server's generated API (hms): ForeignSiteParams, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

public class ForeignSiteParams extends ConnectionParams {
   public String vcUuid;

   public String getVcUuid() {
      return vcUuid;
   }
   public void setVcUuid(String vcUuid) {
      this.vcUuid = vcUuid;
   }
}
