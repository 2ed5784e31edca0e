/* Stand-in for the replication server's generated API (hms): NetworkMapping, written from its uses in this project. */
package com.vmware.vim.binding.hms.remote;

public class NetworkMapping {
   public String sourceNetworkId;
   public String targetRecoveryNetworkId;
   public String targetTestRecoveryNetworkId;

   public String getSourceNetworkId() {
      return sourceNetworkId;
   }
   public void setSourceNetworkId(String sourceNetworkId) {
      this.sourceNetworkId = sourceNetworkId;
   }
   public String getTargetRecoveryNetworkId() {
      return targetRecoveryNetworkId;
   }
   public void setTargetRecoveryNetworkId(String targetRecoveryNetworkId) {
      this.targetRecoveryNetworkId = targetRecoveryNetworkId;
   }
   public String getTargetTestRecoveryNetworkId() {
      return targetTestRecoveryNetworkId;
   }
   public void setTargetTestRecoveryNetworkId(String targetTestRecoveryNetworkId) {
      this.targetTestRecoveryNetworkId = targetTestRecoveryNetworkId;
   }
}
