/* Stand-in for the virtualization API binding type vm.device.VirtualDevice: data object (plain bean) */

package com.vmware.vim.binding.vim.vm.device;

/**
 * Only key, device info, backing, connect info and controller placement exist here; the real
 * device type has more fields.
 */
public class VirtualDevice {
   public int key;
   public com.vmware.vim.binding.vim.Description deviceInfo;
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo backing;
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice.ConnectInfo connectable;
   public Integer controllerKey;
   public Integer unitNumber;
   public int getKey() { return key; }
   public void setKey(int key) { this.key = key; }
   public com.vmware.vim.binding.vim.Description getDeviceInfo() { return deviceInfo; }
   public void setDeviceInfo(com.vmware.vim.binding.vim.Description deviceInfo) { this.deviceInfo = deviceInfo; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo getBacking() { return backing; }
   public void setBacking(com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo backing) { this.backing = backing; }
   public com.vmware.vim.binding.vim.vm.device.VirtualDevice.ConnectInfo getConnectable() { return connectable; }
   public void setConnectable(com.vmware.vim.binding.vim.vm.device.VirtualDevice.ConnectInfo connectable) { this.connectable = connectable; }
   public Integer getControllerKey() { return controllerKey; }
   public void setControllerKey(Integer controllerKey) { this.controllerKey = controllerKey; }
   public Integer getUnitNumber() { return unitNumber; }
   public void setUnitNumber(Integer unitNumber) { this.unitNumber = unitNumber; }

   /**
    * Only startConnected exists here; the real connect info also has fields such as connected and
    * allowGuestControl.
    */
   public static class ConnectInfo {
      public boolean startConnected;
      public boolean isStartConnected() { return startConnected; }
      public void setStartConnected(boolean startConnected) { this.startConnected = startConnected; }
   }

   public static class BackingInfo {
      public String dynamicType;
      public String getDynamicType() { return dynamicType; }
      public void setDynamicType(String dynamicType) { this.dynamicType = dynamicType; }
   }

   public static class FileBackingInfo extends com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo {
      public String fileName;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference datastore;
      public String getFileName() { return fileName; }
      public void setFileName(String fileName) { this.fileName = fileName; }
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatastore() { return datastore; }
      public void setDatastore(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore) { this.datastore = datastore; }
   }
}
