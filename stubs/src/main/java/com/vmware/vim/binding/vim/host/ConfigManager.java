/* Stand-in for the virtualization API binding type host.ConfigManager: data object (plain bean) */

package com.vmware.vim.binding.vim.host;

public class ConfigManager {
   public com.vmware.vim.binding.vmodl.ManagedObjectReference networkSystem;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference serviceSystem;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference virtualNicManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference imageConfigManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference patchManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference cryptoManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference vsanInternalSystem;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference vsanSystem;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getNetworkSystem() { return networkSystem; }
   public void setNetworkSystem(com.vmware.vim.binding.vmodl.ManagedObjectReference networkSystem) { this.networkSystem = networkSystem; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getServiceSystem() { return serviceSystem; }
   public void setServiceSystem(com.vmware.vim.binding.vmodl.ManagedObjectReference serviceSystem) { this.serviceSystem = serviceSystem; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVirtualNicManager() { return virtualNicManager; }
   public void setVirtualNicManager(com.vmware.vim.binding.vmodl.ManagedObjectReference virtualNicManager) { this.virtualNicManager = virtualNicManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getImageConfigManager() { return imageConfigManager; }
   public void setImageConfigManager(com.vmware.vim.binding.vmodl.ManagedObjectReference imageConfigManager) { this.imageConfigManager = imageConfigManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPatchManager() { return patchManager; }
   public void setPatchManager(com.vmware.vim.binding.vmodl.ManagedObjectReference patchManager) { this.patchManager = patchManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getCryptoManager() { return cryptoManager; }
   public void setCryptoManager(com.vmware.vim.binding.vmodl.ManagedObjectReference cryptoManager) { this.cryptoManager = cryptoManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVsanInternalSystem() { return vsanInternalSystem; }
   public void setVsanInternalSystem(com.vmware.vim.binding.vmodl.ManagedObjectReference vsanInternalSystem) { this.vsanInternalSystem = vsanInternalSystem; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVsanSystem() { return vsanSystem; }
   public void setVsanSystem(com.vmware.vim.binding.vmodl.ManagedObjectReference vsanSystem) { this.vsanSystem = vsanSystem; }
}
