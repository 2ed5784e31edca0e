/* Stand-in for the virtualization API binding type ServiceInstanceContent: data object (plain bean) */

package com.vmware.vim.binding.vim;

/**
 * The public ServiceInstanceContent also carries references to other managers, such as the
 * performance, license and customization-spec managers. This stub holds only the eighteen fields
 * below, so the others cannot be read here.
 */
public class ServiceInstanceContent {
   public com.vmware.vim.binding.vim.AboutInfo about;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference rootFolder;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference propertyCollector;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference viewManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference setting;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference authorizationManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference searchIndex;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference extensionManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference alarmManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference storageResourceManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference guestOperationsManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference eventManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference cryptoManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference ovfManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference fileManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference virtualDiskManager;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference taskManager;
   public com.vmware.vim.binding.vim.AboutInfo getAbout() { return about; }
   public void setAbout(com.vmware.vim.binding.vim.AboutInfo about) { this.about = about; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getRootFolder() { return rootFolder; }
   public void setRootFolder(com.vmware.vim.binding.vmodl.ManagedObjectReference rootFolder) { this.rootFolder = rootFolder; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPropertyCollector() { return propertyCollector; }
   public void setPropertyCollector(com.vmware.vim.binding.vmodl.ManagedObjectReference propertyCollector) { this.propertyCollector = propertyCollector; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getViewManager() { return viewManager; }
   public void setViewManager(com.vmware.vim.binding.vmodl.ManagedObjectReference viewManager) { this.viewManager = viewManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSetting() { return setting; }
   public void setSetting(com.vmware.vim.binding.vmodl.ManagedObjectReference setting) { this.setting = setting; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSessionManager() { return sessionManager; }
   public void setSessionManager(com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAuthorizationManager() { return authorizationManager; }
   public void setAuthorizationManager(com.vmware.vim.binding.vmodl.ManagedObjectReference authorizationManager) { this.authorizationManager = authorizationManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSearchIndex() { return searchIndex; }
   public void setSearchIndex(com.vmware.vim.binding.vmodl.ManagedObjectReference searchIndex) { this.searchIndex = searchIndex; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getExtensionManager() { return extensionManager; }
   public void setExtensionManager(com.vmware.vim.binding.vmodl.ManagedObjectReference extensionManager) { this.extensionManager = extensionManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAlarmManager() { return alarmManager; }
   public void setAlarmManager(com.vmware.vim.binding.vmodl.ManagedObjectReference alarmManager) { this.alarmManager = alarmManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getStorageResourceManager() { return storageResourceManager; }
   public void setStorageResourceManager(com.vmware.vim.binding.vmodl.ManagedObjectReference storageResourceManager) { this.storageResourceManager = storageResourceManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getGuestOperationsManager() { return guestOperationsManager; }
   public void setGuestOperationsManager(com.vmware.vim.binding.vmodl.ManagedObjectReference guestOperationsManager) { this.guestOperationsManager = guestOperationsManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEventManager() { return eventManager; }
   public void setEventManager(com.vmware.vim.binding.vmodl.ManagedObjectReference eventManager) { this.eventManager = eventManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getCryptoManager() { return cryptoManager; }
   public void setCryptoManager(com.vmware.vim.binding.vmodl.ManagedObjectReference cryptoManager) { this.cryptoManager = cryptoManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getOvfManager() { return ovfManager; }
   public void setOvfManager(com.vmware.vim.binding.vmodl.ManagedObjectReference ovfManager) { this.ovfManager = ovfManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getFileManager() { return fileManager; }
   public void setFileManager(com.vmware.vim.binding.vmodl.ManagedObjectReference fileManager) { this.fileManager = fileManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getVirtualDiskManager() { return virtualDiskManager; }
   public void setVirtualDiskManager(com.vmware.vim.binding.vmodl.ManagedObjectReference virtualDiskManager) { this.virtualDiskManager = virtualDiskManager; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getTaskManager() { return taskManager; }
   public void setTaskManager(com.vmware.vim.binding.vmodl.ManagedObjectReference taskManager) { this.taskManager = taskManager; }
}
