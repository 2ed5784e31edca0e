/* Stand-in for the storage-DRS replica-move API of the replication server: HbrDrmCollectionMoveSpec, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

public class HbrDrmCollectionMoveSpec {
   public String collectionId;
   public HbrDrmDiskMoveSpec[] diskSpecs;

   public HbrDrmCollectionMoveSpec() {
   }

   public HbrDrmCollectionMoveSpec(String collectionId, HbrDrmDiskMoveSpec[] diskSpecs) {
      this.collectionId = collectionId;
      this.diskSpecs = diskSpecs;
   }

   public String getCollectionId() {
      return collectionId;
   }
   public void setCollectionId(String collectionId) {
      this.collectionId = collectionId;
   }
   public HbrDrmDiskMoveSpec[] getDiskSpecs() {
      return diskSpecs;
   }
   public void setDiskSpecs(HbrDrmDiskMoveSpec[] diskSpecs) {
      this.diskSpecs = diskSpecs;
   }
}
