/* Stand-in for the replication (HBR) server's generated API: ServerDetails, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class ServerDetails {
   public int buildNumber;
   public String instanceName;
   public String instanceUUID;
   public String version;
   public String vmodlVersion;

   public int getBuildNumber() {
      return buildNumber;
   }
   public void setBuildNumber(int buildNumber) {
      this.buildNumber = buildNumber;
   }
   public String getInstanceName() {
      return instanceName;
   }
   public void setInstanceName(String instanceName) {
      this.instanceName = instanceName;
   }
   public String getInstanceUUID() {
      return instanceUUID;
   }
   public void setInstanceUUID(String instanceUUID) {
      this.instanceUUID = instanceUUID;
   }
   public String getVersion() {
      return version;
   }
   public void setVersion(String version) {
      this.version = version;
   }
   public String getVmodlVersion() {
      return vmodlVersion;
   }
   public void setVmodlVersion(String vmodlVersion) {
      this.vmodlVersion = vmodlVersion;
   }
}
