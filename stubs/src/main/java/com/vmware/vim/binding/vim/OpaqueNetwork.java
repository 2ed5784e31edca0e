/* Stand-in for the virtualization API binding type OpaqueNetwork: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface OpaqueNetwork extends com.vmware.vim.binding.vim.Network {

   public static class Summary extends com.vmware.vim.binding.vim.Network.Summary {
      public String opaqueNetworkId;
      public String opaqueNetworkType;
      public String getOpaqueNetworkId() { return opaqueNetworkId; }
      public void setOpaqueNetworkId(String opaqueNetworkId) { this.opaqueNetworkId = opaqueNetworkId; }
      public String getOpaqueNetworkType() { return opaqueNetworkType; }
      public void setOpaqueNetworkType(String opaqueNetworkType) { this.opaqueNetworkType = opaqueNetworkType; }
   }
}
