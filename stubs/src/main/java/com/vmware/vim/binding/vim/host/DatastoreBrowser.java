/* Stand-in for the virtualization API binding type host.DatastoreBrowser: managed object (interface with the calls the code makes) */

package com.vmware.vim.binding.vim.host;

/**
 * Only search is declared here; the public managed object also offers searchSubFolders and
 * deleteFile, so code calling those cannot compile against this stub.
 */
public interface DatastoreBrowser extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference search(String datastorePath, com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec searchSpec);

   public static class Query {
      public Query() { }
   }

   public static class VmDiskQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details details;
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details getDetails() { return details; }
      public void setDetails(com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details details) { this.details = details; }

      public static class Details {
         public Boolean diskType;
         public Boolean capacityKb;
         public Boolean hardwareVersion;
         public Boolean controllerType;
         public Boolean diskExtents;
         public Boolean thin;
         public Boolean encryption;
         public Details() { }
         public Details(Boolean diskType, Boolean capacityKb, Boolean hardwareVersion, Boolean controllerType, Boolean diskExtents, Boolean thin, Boolean encryption) { this.diskType = diskType; this.capacityKb = capacityKb; this.hardwareVersion = hardwareVersion; this.controllerType = controllerType; this.diskExtents = diskExtents; this.thin = thin; this.encryption = encryption; }
         public Boolean getDiskType() { return diskType; }
         public void setDiskType(Boolean diskType) { this.diskType = diskType; }
         public Boolean getCapacityKb() { return capacityKb; }
         public void setCapacityKb(Boolean capacityKb) { this.capacityKb = capacityKb; }
         public Boolean getHardwareVersion() { return hardwareVersion; }
         public void setHardwareVersion(Boolean hardwareVersion) { this.hardwareVersion = hardwareVersion; }
         public Boolean getControllerType() { return controllerType; }
         public void setControllerType(Boolean controllerType) { this.controllerType = controllerType; }
         public Boolean getDiskExtents() { return diskExtents; }
         public void setDiskExtents(Boolean diskExtents) { this.diskExtents = diskExtents; }
         public Boolean getThin() { return thin; }
         public void setThin(Boolean thin) { this.thin = thin; }
         public Boolean getEncryption() { return encryption; }
         public void setEncryption(Boolean encryption) { this.encryption = encryption; }
      }
   }

   /**
    * This stub has no searchCaseInsensitive or sortFoldersFirst flags, which the public search
    * spec carries.
    */
   public static class SearchSpec {
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] query;
      public String[] matchPattern;
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details details;
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] getQuery() { return query; }
      public void setQuery(com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] query) { this.query = query; }
      public String[] getMatchPattern() { return matchPattern; }
      public void setMatchPattern(String[] matchPattern) { this.matchPattern = matchPattern; }
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details getDetails() { return details; }
      public void setDetails(com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details details) { this.details = details; }
   }

   public static class SearchResults {
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] file;
      public String folderPath;
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] getFile() { return file; }
      public void setFile(com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] file) { this.file = file; }
      public String getFolderPath() { return folderPath; }
      public void setFolderPath(String folderPath) { this.folderPath = folderPath; }
   }

   /**
    * Only path is kept; the public file info also reports fileSize, modification and owner.
    */
   public static class FileInfo {
      public String path;
      public String getPath() { return path; }
      public void setPath(String path) { this.path = path; }

      public static class Details {
         public boolean fileType;
         public boolean fileSize;
         public boolean modification;
         public boolean fileOwner;
         public Details() { }
         public Details(boolean fileType, boolean fileSize, boolean modification, boolean fileOwner) { this.fileType = fileType; this.fileSize = fileSize; this.modification = modification; this.fileOwner = fileOwner; }
         public boolean isFileType() { return fileType; }
         public void setFileType(boolean fileType) { this.fileType = fileType; }
         public boolean isFileSize() { return fileSize; }
         public void setFileSize(boolean fileSize) { this.fileSize = fileSize; }
         public boolean isModification() { return modification; }
         public void setModification(boolean modification) { this.modification = modification; }
         public boolean isFileOwner() { return fileOwner; }
         public void setFileOwner(boolean fileOwner) { this.fileOwner = fileOwner; }
      }
   }

   /**
    * The public disk info also has diskType, hardwareVersion, controllerType and thin, which are
    * absent here even though VmDiskQuery.Details has flags for them.
    */
   public static class VmDiskInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      public Long capacityKb;
      public String[] diskExtents;
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo.VmDiskEncryptionInfo encryption;
      public Long getCapacityKb() { return capacityKb; }
      public void setCapacityKb(Long capacityKb) { this.capacityKb = capacityKb; }
      public String[] getDiskExtents() { return diskExtents; }
      public void setDiskExtents(String[] diskExtents) { this.diskExtents = diskExtents; }
      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo.VmDiskEncryptionInfo getEncryption() { return encryption; }
      public void setEncryption(com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo.VmDiskEncryptionInfo encryption) { this.encryption = encryption; }

      public static class VmDiskEncryptionInfo {
         public com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId;
         public com.vmware.vim.binding.vim.encryption.CryptoKeyId getKeyId() { return keyId; }
         public void setKeyId(com.vmware.vim.binding.vim.encryption.CryptoKeyId keyId) { this.keyId = keyId; }
      }
   }
}
