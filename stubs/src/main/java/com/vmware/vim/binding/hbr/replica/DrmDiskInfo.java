/* Stand-in for the replication (HBR) server's generated API: DrmDiskInfo, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class DrmDiskInfo {
   public String[] datastoresForSingleHostMove;
   public Boolean moveable;
   public Long spaceRequirement;

   public String[] getDatastoresForSingleHostMove() {
      return datastoresForSingleHostMove;
   }
   public void setDatastoresForSingleHostMove(String[] datastoresForSingleHostMove) {
      this.datastoresForSingleHostMove = datastoresForSingleHostMove;
   }
   public Boolean getMoveable() {
      return moveable;
   }
   public Boolean isMoveable() {
      return moveable;
   }
   public void setMoveable(Boolean moveable) {
      this.moveable = moveable;
   }
   public Long getSpaceRequirement() {
      return spaceRequirement;
   }
   public void setSpaceRequirement(Long spaceRequirement) {
      this.spaceRequirement = spaceRequirement;
   }
}
