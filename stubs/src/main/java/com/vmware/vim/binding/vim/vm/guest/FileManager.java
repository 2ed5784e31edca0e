/* Stand-in for the virtualization API binding type vm.guest.FileManager: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.vm.guest;

/**
 * The vSphere API's guest file manager also offers makeDirectory, listFiles, moveFile and more;
 * this stub declares only these four calls.
 */
public interface FileManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   String createTemporaryFile(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, String prefix, String suffix, String directoryPath);
   void deleteFile(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, String filePath);
   com.vmware.vim.binding.vim.vm.guest.FileManager.FileTransferInformation initiateFileTransferFromGuest(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, String guestFilePath);
   String initiateFileTransferToGuest(com.vmware.vim.binding.vmodl.ManagedObjectReference vm, com.vmware.vim.binding.vim.vm.guest.GuestAuthentication auth, String guestFilePath, com.vmware.vim.binding.vim.vm.guest.FileManager.PosixFileAttributes fileAttributes, long fileSize, boolean overwrite);

   /**
    * The vSphere API's FileTransferInformation also carries the file's attributes; this stub keeps
    * only url and size.
    */
   public static class FileTransferInformation {
      public String url;
      public long size;
      public String getUrl() { return url; }
      public void setUrl(String url) { this.url = url; }
      public long getSize() { return size; }
      public void setSize(long size) { this.size = size; }
   }

   public static class PosixFileAttributes {
      public java.util.Calendar createTime;
      public java.util.Calendar modificationTime;
      public String symlinkTarget;
      public Integer ownerId;
      public Integer groupId;
      public Long permissions;
      public PosixFileAttributes() { }
      public PosixFileAttributes(java.util.Calendar createTime, java.util.Calendar modificationTime, String symlinkTarget, Integer ownerId, Integer groupId, Long permissions) { this.createTime = createTime; this.modificationTime = modificationTime; this.symlinkTarget = symlinkTarget; this.ownerId = ownerId; this.groupId = groupId; this.permissions = permissions; }
      public java.util.Calendar getCreateTime() { return createTime; }
      public void setCreateTime(java.util.Calendar createTime) { this.createTime = createTime; }
      public java.util.Calendar getModificationTime() { return modificationTime; }
      public void setModificationTime(java.util.Calendar modificationTime) { this.modificationTime = modificationTime; }
      public String getSymlinkTarget() { return symlinkTarget; }
      public void setSymlinkTarget(String symlinkTarget) { this.symlinkTarget = symlinkTarget; }
      public Integer getOwnerId() { return ownerId; }
      public void setOwnerId(Integer ownerId) { this.ownerId = ownerId; }
      public Integer getGroupId() { return groupId; }
      public void setGroupId(Integer groupId) { this.groupId = groupId; }
      public Long getPermissions() { return permissions; }
      public void setPermissions(Long permissions) { this.permissions = permissions; }
   }
}
