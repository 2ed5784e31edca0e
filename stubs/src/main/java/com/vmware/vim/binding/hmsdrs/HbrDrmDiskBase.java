/* Stand-in for the storage-DRS replica-move API of the replication server: HbrDrmDiskBase, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

public class HbrDrmDiskBase {
   public String collectionId;
   public String datastoreMoId;
   public String diskId;
   public String name;
   public long spaceRequirement;

   public HbrDrmDiskBase() {
   }

   public HbrDrmDiskBase(String diskId, String collectionId, String name, String datastoreMoId, long spaceRequirement) {
      this.diskId = diskId;
      this.collectionId = collectionId;
      this.name = name;
      this.datastoreMoId = datastoreMoId;
      this.spaceRequirement = spaceRequirement;
   }

   public String getCollectionId() {
      return collectionId;
   }
   public void setCollectionId(String collectionId) {
      this.collectionId = collectionId;
   }
   public String getDatastoreMoId() {
      return datastoreMoId;
   }
   public void setDatastoreMoId(String datastoreMoId) {
      this.datastoreMoId = datastoreMoId;
   }
   public String getDiskId() {
      return diskId;
   }
   public void setDiskId(String diskId) {
      this.diskId = diskId;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public long getSpaceRequirement() {
      return spaceRequirement;
   }
   public void setSpaceRequirement(long spaceRequirement) {
      this.spaceRequirement = spaceRequirement;
   }
}
