/* Stand-in for the replication (HBR) server's generated API: HostFilePathLocation, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class HostFilePathLocation extends Location {
   public String hostDatastoreUUID;
   public String hostPathname;

   public String getHostDatastoreUUID() {
      return hostDatastoreUUID;
   }
   public void setHostDatastoreUUID(String hostDatastoreUUID) {
      this.hostDatastoreUUID = hostDatastoreUUID;
   }
   public String getHostPathname() {
      return hostPathname;
   }
   public void setHostPathname(String hostPathname) {
      this.hostPathname = hostPathname;
   }
}
