/*
 * Holds the collection id of a replica collection move and its per-disk move specs. Both are set
 * only in the constructor and read through getters, and toString renders them for logs.
 */
package com.vmware.hms.sdrs;

import java.util.Arrays;

public class ReplicaCollectionMoveSpec {
   private String collectionId;
   private ReplicaDiskMoveSpec[] diskSpecs;

   public ReplicaCollectionMoveSpec(String collectionId, ReplicaDiskMoveSpec[] diskSpecs) {
      this.collectionId = collectionId;
      this.diskSpecs = diskSpecs;
   }

   public String getCollectionId() {
      return collectionId;
   }

   public ReplicaDiskMoveSpec[] getDiskSpecs() {
      // Returns the stored array itself, so changes by a caller show up in this spec.
      return diskSpecs;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(ReplicaCollectionMoveSpec.class.getSimpleName());
      sb.append("; collectionId: ").append(collectionId);
      // Arrays.toString prints "null" for a null array, so logging never fails on missing disks.
      sb.append("; diskSpecs: ").append(Arrays.toString(diskSpecs));
      sb.append(']');
      return sb.toString();
   }
}
