/* Stand-in for the replication server's generated API (hms): ServerInfo, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

public class ServerInfo {
   public boolean connected;
   public String uuid;

   public boolean isConnected() {
      return connected;
   }
   public void setConnected(boolean connected) {
      this.connected = connected;
   }
   public String getUuid() {
      return uuid;
   }
   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
}
