/* Stand-in for the replication server's generated API (hms): HbrDrmDisk, written from its uses in this project. */
package com.vmware.vim.binding.hms.sdrs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class HbrDrmDisk extends HbrDrmDiskBase {
   public ManagedObjectReference[] datastoresForSingleHostMove;
   public boolean movable;

   public HbrDrmDisk() {
   }

   public HbrDrmDisk(String diskId, String collectionId, String name, String datastoreMoId, long spaceRequirement, boolean movable, ManagedObjectReference[] datastoresForSingleHostMove) {
      this.diskId = diskId;
      this.collectionId = collectionId;
      this.name = name;
      this.datastoreMoId = datastoreMoId;
      this.spaceRequirement = spaceRequirement;
      this.movable = movable;
      this.datastoresForSingleHostMove = datastoresForSingleHostMove;
   }

   public ManagedObjectReference[] getDatastoresForSingleHostMove() {
      return datastoresForSingleHostMove;
   }
   public void setDatastoresForSingleHostMove(ManagedObjectReference[] datastoresForSingleHostMove) {
      this.datastoresForSingleHostMove = datastoresForSingleHostMove;
   }
   public boolean isMovable() {
      return movable;
   }
   public void setMovable(boolean movable) {
      this.movable = movable;
   }
}
