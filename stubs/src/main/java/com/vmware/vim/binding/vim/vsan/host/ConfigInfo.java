/* Stand-in for the virtualization API binding type vsan.host.ConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.vsan.host;

/**
 * Unlike this stub, the real type also has enabled, storageInfo and networkInfo.
 */
public class ConfigInfo {
   public com.vmware.vim.binding.vim.vsan.host.ConfigInfo.ClusterInfo clusterInfo;
   public com.vmware.vim.binding.vim.vsan.host.ConfigInfo.ClusterInfo getClusterInfo() { return clusterInfo; }
   public void setClusterInfo(com.vmware.vim.binding.vim.vsan.host.ConfigInfo.ClusterInfo clusterInfo) { this.clusterInfo = clusterInfo; }

   public static class ClusterInfo {
      public String uuid;
      public String nodeUuid;
      public String getUuid() { return uuid; }
      public void setUuid(String uuid) { this.uuid = uuid; }
      public String getNodeUuid() { return nodeUuid; }
      public void setNodeUuid(String nodeUuid) { this.nodeUuid = nodeUuid; }
   }
}
