/* Stand-in for the replication server's generated API (hms): HbrDrmDiskCollection, written from its uses in this project. */
package com.vmware.vim.binding.hms.sdrs;

public class HbrDrmDiskCollection {
   public String collectionId;
   public HbrDrmDiskBase[] disks;
   public String name;
   public String placeholderVmMoId;

   public HbrDrmDiskCollection() {
   }

   public HbrDrmDiskCollection(String collectionId, String name, String placeholderVmMoId, HbrDrmDiskBase[] disks) {
      this.collectionId = collectionId;
      this.name = name;
      this.placeholderVmMoId = placeholderVmMoId;
      this.disks = disks;
   }

   public String getCollectionId() {
      return collectionId;
   }
   public void setCollectionId(String collectionId) {
      this.collectionId = collectionId;
   }
   public HbrDrmDiskBase[] getDisks() {
      return disks;
   }
   public void setDisks(HbrDrmDiskBase[] disks) {
      this.disks = disks;
   }
   public String getName() {
      return name;
   }
   public void setName(String name) {
      this.name = name;
   }
   public String getPlaceholderVmMoId() {
      return placeholderVmMoId;
   }
   public void setPlaceholderVmMoId(String placeholderVmMoId) {
      this.placeholderVmMoId = placeholderVmMoId;
   }
}
