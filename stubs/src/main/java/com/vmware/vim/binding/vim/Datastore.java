/* Stand-in for the virtualization API binding type Datastore: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim;

public interface Datastore extends com.vmware.vim.binding.vim.ManagedEntity {
   com.vmware.vim.binding.vmodl.ManagedObjectReference getBrowser();
   com.vmware.vim.binding.vim.Datastore.Capability getCapability();
   com.vmware.vim.binding.vim.Datastore.HostMount[] getHost();
   com.vmware.vim.binding.vim.Datastore.Info getInfo();
   com.vmware.vim.binding.vim.Datastore.Summary getSummary();

   /**
    * Has no capacity, freeSpace, uncommitted or multipleHostAccess, which the vSphere datastore
    * summary also carries.
    */
   public static class Summary {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference datastore;
      public String name;
      public String url;
      public String type;
      public boolean accessible;
      public String maintenanceMode;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatastore() { return datastore; }
      public void setDatastore(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore) { this.datastore = datastore; }
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
      public String getType() { return type; }
      public void setType(String type) { this.type = type; }
      public boolean isAccessible() { return accessible; }
      public void setAccessible(boolean accessible) { this.accessible = accessible; }
      public String getMaintenanceMode() { return maintenanceMode; }
      public void setMaintenanceMode(String maintenanceMode) { this.maintenanceMode = maintenanceMode; }

      public static enum MaintenanceModeState {
         normal, enteringMaintenance, inMaintenance;
      }
   }

   public static class HostMount {
      public com.vmware.vim.binding.vmodl.ManagedObjectReference key;
      public com.vmware.vim.binding.vim.host.MountInfo mountInfo;
      public com.vmware.vim.binding.vmodl.ManagedObjectReference getKey() { return key; }
      public void setKey(com.vmware.vim.binding.vmodl.ManagedObjectReference key) { this.key = key; }
      public com.vmware.vim.binding.vim.host.MountInfo getMountInfo() { return mountInfo; }
      public void setMountInfo(com.vmware.vim.binding.vim.host.MountInfo mountInfo) { this.mountInfo = mountInfo; }
   }

   public static class Info {
      public String name;
      public String url;
      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
   }

   /**
    * Keeps one flag of the vSphere datastore capabilities, which also include
    * directoryHierarchySupported and perFileThinProvisioningSupported, among others.
    */
   public static class Capability {
      public Boolean topLevelDirectoryCreateSupported;
      public Boolean getTopLevelDirectoryCreateSupported() { return topLevelDirectoryCreateSupported; }
      public void setTopLevelDirectoryCreateSupported(Boolean topLevelDirectoryCreateSupported) { this.topLevelDirectoryCreateSupported = topLevelDirectoryCreateSupported; }
   }
}
