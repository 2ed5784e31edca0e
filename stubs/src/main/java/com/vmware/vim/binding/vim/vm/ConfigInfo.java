/* Stand-in for the virtualization API binding type vm.ConfigInfo: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Holds only a subset of the real VM configuration properties, so code that reads any other
 * property of the real type will not compile against this stub.
 */
public class ConfigInfo {
   public String name;
   public boolean template;
   public String version;
   public String uuid;
   public String instanceUuid;
   public com.vmware.vim.binding.vim.vm.FileInfo files;
   public com.vmware.vim.binding.vim.vm.VirtualHardware hardware;
   public com.vmware.vim.binding.vim.option.OptionValue[] extraConfig;
   public com.vmware.vim.binding.vim.ext.ManagedByInfo managedBy;
   public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
   public com.vmware.vim.binding.vim.AboutInfo product;
   public String changeVersion;
   public com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo ftInfo;
   public com.vmware.vim.binding.vim.vApp.VmConfigInfo vAppConfig;
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public boolean isTemplate() { return template; }
   public void setTemplate(boolean template) { this.template = template; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public String getUuid() { return uuid; }
   public void setUuid(String uuid) { this.uuid = uuid; }
   public String getInstanceUuid() { return instanceUuid; }
   public void setInstanceUuid(String instanceUuid) { this.instanceUuid = instanceUuid; }
   public com.vmware.vim.binding.vim.vm.FileInfo getFiles() { return files; }
   public void setFiles(com.vmware.vim.binding.vim.vm.FileInfo files) { this.files = files; }
   public com.vmware.vim.binding.vim.vm.VirtualHardware getHardware() { return hardware; }
   public void setHardware(com.vmware.vim.binding.vim.vm.VirtualHardware hardware) { this.hardware = hardware; }
   public com.vmware.vim.binding.vim.option.OptionValue[] getExtraConfig() { return extraConfig; }
   public void setExtraConfig(com.vmware.vim.binding.vim.option.OptionValue[] extraConfig) { this.extraConfig = extraConfig; }
   public com.vmware.vim.binding.vim.ext.ManagedByInfo getManagedBy() { return managedBy; }
   public void setManagedBy(com.vmware.vim.binding.vim.ext.ManagedByInfo managedBy) { this.managedBy = managedBy; }
   public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
   public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
   public com.vmware.vim.binding.vim.AboutInfo getProduct() { return product; }
   public void setProduct(com.vmware.vim.binding.vim.AboutInfo product) { this.product = product; }
   public String getChangeVersion() { return changeVersion; }
   public void setChangeVersion(String changeVersion) { this.changeVersion = changeVersion; }
   public com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo getFtInfo() { return ftInfo; }
   public void setFtInfo(com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo ftInfo) { this.ftInfo = ftInfo; }
   public com.vmware.vim.binding.vim.vApp.VmConfigInfo getVAppConfig() { return vAppConfig; }
   public void setVAppConfig(com.vmware.vim.binding.vim.vApp.VmConfigInfo vAppConfig) { this.vAppConfig = vAppConfig; }
}
