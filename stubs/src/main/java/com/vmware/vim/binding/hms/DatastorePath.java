/* Stand-in for the replication server's generated API (hms): DatastorePath, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class DatastorePath {
   public ManagedObjectReference datastore;
   public String fileName;
   public String path;

   public DatastorePath() {
   }

   public DatastorePath(ManagedObjectReference datastore, String path, String fileName) {
      this.datastore = datastore;
      this.path = path;
      this.fileName = fileName;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }
   public void setDatastore(ManagedObjectReference datastore) {
      this.datastore = datastore;
   }
   public String getFileName() {
      return fileName;
   }
   public void setFileName(String fileName) {
      this.fileName = fileName;
   }
   public String getPath() {
      return path;
   }
   public void setPath(String path) {
      this.path = path;
   }
}
