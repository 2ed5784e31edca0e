/* Stand-in for the virtualization API binding type encryption.KmipClusterInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.encryption;

public class KmipClusterInfo {
   public com.vmware.vim.binding.vim.encryption.KeyProviderId clusterId;
   public String managementType;
   public com.vmware.vim.binding.vim.encryption.KeyProviderId getClusterId() { return clusterId; }
   public void setClusterId(com.vmware.vim.binding.vim.encryption.KeyProviderId clusterId) { this.clusterId = clusterId; }
   public String getManagementType() { return managementType; }
   public void setManagementType(String managementType) { this.managementType = managementType; }

   public static enum KmsManagementType {
      unknown, vCenter, trustAuthority, nativeProvider;
   }
}
