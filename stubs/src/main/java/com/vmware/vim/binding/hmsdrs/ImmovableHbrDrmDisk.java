/* Stand-in for the storage-DRS replica-move API of the replication server: ImmovableHbrDrmDisk, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

public class ImmovableHbrDrmDisk extends HbrDrmDiskBase {
   public ImmovableHbrDrmDisk() {
   }

   public ImmovableHbrDrmDisk(String diskId, String collectionId, String name, String datastoreMoId, long spaceRequirement) {
      this.diskId = diskId;
      this.collectionId = collectionId;
      this.name = name;
      this.datastoreMoId = datastoreMoId;
      this.spaceRequirement = spaceRequirement;
   }

}
