/*
 * Holds a group status as the enum constant together with a version number, built from the enum,
 * its name, or a Group.VersionedStatus whose status is carried as a string. Both fields are final.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

/**
 * Represents {@code Group.VersionedStatus} without the enum to string conversion.
 */
public class VersionedGroupStatus {

   /**
    * Stored by the single-argument enum constructor when no version is known.
    */
   public final static long UNKNOWN_VERSION = -1;

   private final Group.Status status;

   private final long version;

   public VersionedGroupStatus(String statusString, long version) {
      // Enum valueOf throws IllegalArgumentException for a name that matches no constant, and
      // NullPointerException for null.
      this.status = Group.Status.valueOf(statusString);
      this.version = version;
   }

   public VersionedGroupStatus(Group.Status status) {
      this.status = status;
      this.version = UNKNOWN_VERSION;
   }

   public VersionedGroupStatus(Group.VersionedStatus versionedStatus) {
      // Converts the status string of the wrapped value, with the same failures as the string
      // constructor.
      this.status = Group.Status.valueOf(versionedStatus.getStatus());
      this.version = versionedStatus.getVersion();
   }

   public VersionedGroupStatus(Group.Status newStatus, long version) {
      this.status = newStatus;
      this.version = version;
   }

   public Group.Status getStatus() {
      return status;
   }

   public long getVersion() {
      return version;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(VersionedGroupStatus.class.getSimpleName());
      sb.append("[").append("status: ").append(status);
      sb.append("; ").append("version: ").append(version);
      sb.append("]");
      return sb.toString();
   }

}
