/*
 * Datastore path for a replication target disk file, built from a datastore managed object id, a
 * folder path and a file name. Equality and hashing use all three parts, so two instances naming
 * the same file match as Map or Set keys.
 */
package com.vmware.hms.replication.utils;

import com.vmware.jvsl.util.MoRef;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.vim.Datastore;

/**
 * Datastore path whose equals() and hashCode() are based on the datastore, path and file name, so that instances can
 * be used consistently as Map keys.
 */
public class ReplicationTargetDiskFileFullPath extends DatastorePath {
   private static final long serialVersionUID = 72864046716788830L;

   public ReplicationTargetDiskFileFullPath(String destinationDatastoreMoid, String destinationPath,
         String diskFileName) {
      // The bare id is wrapped in a MoRef typed as Datastore, which equals() and hashCode() then
      // compare.
      super(new MoRef(Datastore.class, destinationDatastoreMoid), destinationPath, diskFileName);
   }

   @Override
   public boolean equals(Object obj) {
      // Any object that is not an instance of this type, null included, is never equal; a subclass
      // instance can still be equal.
      if (!(obj instanceof ReplicationTargetDiskFileFullPath)) {
         return false;
      }

      if (this == obj) {
         return true;
      }

      ReplicationTargetDiskFileFullPath other = (ReplicationTargetDiskFileFullPath) obj;
      // The datastore must be non-null here because equals is called on it directly.
      if (this.getDatastore().equals(other.getDatastore())
            && StringUtil.equalStrings(this.getPath(), other.getPath())
            && StringUtil.equalStrings(this.getFileName(), other.getFileName())) {
         return true;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Null parts add nothing, and the sum wraps on int overflow; for example, with no path and
      // file name "a", the result is the datastore hash plus 43 * 97.
      int c = this.getDatastore().hashCode();
      if (this.getPath() != null) {
         c += 37 * this.getPath().hashCode();
      }

      if (this.getFileName() != null) {
         c += 43 * this.getFileName().hashCode();
      }

      return c;
   }
}
