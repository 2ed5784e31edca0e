/* Stand-in for the replication server's generated API (hms): ExtendedDatastorePath, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ExtendedDatastorePath extends DatastorePath {
   public ManagedObjectReference dsCluster;

   public ExtendedDatastorePath() {
   }

   public ExtendedDatastorePath(ManagedObjectReference datastore, String path, String fileName, ManagedObjectReference dsCluster) {
      this.datastore = datastore;
      this.path = path;
      this.fileName = fileName;
      this.dsCluster = dsCluster;
   }

   public ManagedObjectReference getDsCluster() {
      return dsCluster;
   }
   public void setDsCluster(ManagedObjectReference dsCluster) {
      this.dsCluster = dsCluster;
   }
}
