/* Stand-in for the virtualization API binding type vm.ConfigSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm;

/**
 * Only some of the real configuration-change fields exist here, so a spec built against the stub
 * can set fewer properties than the real type allows.
 */
public class ConfigSpec {
   public String name;
   public Integer numCPUs;
   public Long memoryMB;
   public com.vmware.vim.binding.vim.vm.FileInfo files;
   public com.vmware.vim.binding.vim.ext.ManagedByInfo managedBy;
   public com.vmware.vim.binding.vim.option.OptionValue[] extraConfig;
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec[] deviceChange;
   public com.vmware.vim.binding.vim.vm.ProfileSpec[] vmProfile;
   public com.vmware.vim.binding.vim.vApp.VmConfigSpec vAppConfig;
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public Integer getNumCPUs() { return numCPUs; }
   public void setNumCPUs(Integer numCPUs) { this.numCPUs = numCPUs; }
   public Long getMemoryMB() { return memoryMB; }
   public void setMemoryMB(Long memoryMB) { this.memoryMB = memoryMB; }
   public com.vmware.vim.binding.vim.vm.FileInfo getFiles() { return files; }
   public void setFiles(com.vmware.vim.binding.vim.vm.FileInfo files) { this.files = files; }
   public com.vmware.vim.binding.vim.ext.ManagedByInfo getManagedBy() { return managedBy; }
   public void setManagedBy(com.vmware.vim.binding.vim.ext.ManagedByInfo managedBy) { this.managedBy = managedBy; }
   public com.vmware.vim.binding.vim.option.OptionValue[] getExtraConfig() { return extraConfig; }
   public void setExtraConfig(com.vmware.vim.binding.vim.option.OptionValue[] extraConfig) { this.extraConfig = extraConfig; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec[] getDeviceChange() { return deviceChange; }
   public void setDeviceChange(com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec[] deviceChange) { this.deviceChange = deviceChange; }
   public com.vmware.vim.binding.vim.vm.ProfileSpec[] getVmProfile() { return vmProfile; }
   public void setVmProfile(com.vmware.vim.binding.vim.vm.ProfileSpec[] vmProfile) { this.vmProfile = vmProfile; }
   public com.vmware.vim.binding.vim.vApp.VmConfigSpec getVAppConfig() { return vAppConfig; }
   public void setVAppConfig(com.vmware.vim.binding.vim.vApp.VmConfigSpec vAppConfig) { this.vAppConfig = vAppConfig; }
}
