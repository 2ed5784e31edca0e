/* Stand-in for the virtualization API binding type vm.device.VirtualDeviceSpec: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

public class VirtualDeviceSpec {
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation operation;
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.FileOperation fileOperation;
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice device;
   public com.vmware.vim.binding.vim.vm.ProfileSpec[] profile;
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.BackingSpec backing;
   /**
    * Typed as plain Object[] here rather than the real API's filter-spec element type, so any
    * object can be stored without a compile error.
    */
   public Object[] filterSpec;
   public String changeMode;
   public VirtualDeviceSpec() { }
   public VirtualDeviceSpec(com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation operation, com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.FileOperation fileOperation, com.vmware.vim.binding.vim.vm.device.VirtualDevice device, com.vmware.vim.binding.vim.vm.ProfileSpec[] profile, com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.BackingSpec backing, Object[] filterSpec, String changeMode) { this.operation = operation; this.fileOperation = fileOperation; this.device = device; this.profile = profile; this.backing = backing; this.filterSpec = filterSpec; this.changeMode = changeMode; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation getOperation() { return operation; }
   public void setOperation(com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.Operation operation) { this.operation = operation; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.FileOperation getFileOperation() { return fileOperation; }
   public void setFileOperation(com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.FileOperation fileOperation) { this.fileOperation = fileOperation; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice getDevice() { return device; }
   public void setDevice(com.vmware.vim.binding.vim.vm.device.VirtualDevice device) { this.device = device; }
   public com.vmware.vim.binding.vim.vm.ProfileSpec[] getProfile() { return profile; }
   public void setProfile(com.vmware.vim.binding.vim.vm.ProfileSpec[] profile) { this.profile = profile; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.BackingSpec getBacking() { return backing; }
   public void setBacking(com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec.BackingSpec backing) { this.backing = backing; }
   public Object[] getFilterSpec() { return filterSpec; }
   public void setFilterSpec(Object[] filterSpec) { this.filterSpec = filterSpec; }
   public String getChangeMode() { return changeMode; }
   public void setChangeMode(String changeMode) { this.changeMode = changeMode; }

   public static enum Operation {
      add, remove, edit;
   }

   public static enum FileOperation {
      create, destroy, replace;
   }

   /**
    * Empty in this stub, while the real nested backing spec carries fields such as parent and
    * crypto settings.
    */
   public static class BackingSpec {
   }
}
