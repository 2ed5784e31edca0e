/* Stand-in for the virtualization API binding type vm.device.VirtualEthernetCard: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

/**
 * The vSphere API's VirtualEthernetCard also has addressType, wakeOnLanEnabled and other
 * properties; this stub keeps only macAddress.
 */
public class VirtualEthernetCard extends com.vmware.vim.binding.vim.vm.device.VirtualDevice {
   public String macAddress;
   public String getMacAddress() { return macAddress; }
   public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

   public static class NetworkBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo {
      public String deviceName;
      public Boolean useAutoDetect;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference network;
      public Boolean inPassthroughMode;
      public NetworkBackingInfo() { }
      public NetworkBackingInfo(String deviceName, Boolean useAutoDetect, com.vmware.vim.binding.vmodl.ManagedObjectReference network, Boolean inPassthroughMode) { this.deviceName = deviceName; this.useAutoDetect = useAutoDetect; this.network = network; this.inPassthroughMode = inPassthroughMode; }
      public String getDeviceName() { return deviceName; }
      public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
      public Boolean getUseAutoDetect() { return useAutoDetect; }
      public void setUseAutoDetect(Boolean useAutoDetect) { this.useAutoDetect = useAutoDetect; }
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getNetwork() { return network; }
      public void setNetwork(com.vmware.vim.binding.vmodl.ManagedObjectReference network) { this.network = network; }
      public Boolean getInPassthroughMode() { return inPassthroughMode; }
      public void setInPassthroughMode(Boolean inPassthroughMode) { this.inPassthroughMode = inPassthroughMode; }
   }

   public static class DistributedVirtualPortBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo {
      public com.vmware.vim.binding.vim.dvs.PortConnection port;
      public DistributedVirtualPortBackingInfo() { }
      public DistributedVirtualPortBackingInfo(com.vmware.vim.binding.vim.dvs.PortConnection port) { this.port = port; }
      public com.vmware.vim.binding.vim.dvs.PortConnection getPort() { return port; }
      public void setPort(com.vmware.vim.binding.vim.dvs.PortConnection port) { this.port = port; }
   }

   public static class OpaqueNetworkBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo {
      public String opaqueNetworkId;
      public String opaqueNetworkType;
      public OpaqueNetworkBackingInfo() { }
      public OpaqueNetworkBackingInfo(String opaqueNetworkId, String opaqueNetworkType) { this.opaqueNetworkId = opaqueNetworkId; this.opaqueNetworkType = opaqueNetworkType; }
      public String getOpaqueNetworkId() { return opaqueNetworkId; }
      public void setOpaqueNetworkId(String opaqueNetworkId) { this.opaqueNetworkId = opaqueNetworkId; }
      public String getOpaqueNetworkType() { return opaqueNetworkType; }
      public void setOpaqueNetworkType(String opaqueNetworkType) { this.opaqueNetworkType = opaqueNetworkType; }
   }
}
