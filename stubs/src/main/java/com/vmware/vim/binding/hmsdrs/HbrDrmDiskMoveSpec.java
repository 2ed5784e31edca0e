/* Stand-in for the storage-DRS replica-move API of the replication server: HbrDrmDiskMoveSpec, written from its uses in this project. */
package com.vmware.vim.binding.hmsdrs;

public class HbrDrmDiskMoveSpec {
   public String destinationDatastoreMoId;
   public String diskId;
   public String sourceDatastoreMoId;

   public HbrDrmDiskMoveSpec() {
   }

   public HbrDrmDiskMoveSpec(String diskId, String sourceDatastoreMoId, String destinationDatastoreMoId) {
      this.diskId = diskId;
      this.sourceDatastoreMoId = sourceDatastoreMoId;
      this.destinationDatastoreMoId = destinationDatastoreMoId;
   }

   public String getDestinationDatastoreMoId() {
      return destinationDatastoreMoId;
   }
   public void setDestinationDatastoreMoId(String destinationDatastoreMoId) {
      this.destinationDatastoreMoId = destinationDatastoreMoId;
   }
   public String getDiskId() {
      return diskId;
   }
   public void setDiskId(String diskId) {
      this.diskId = diskId;
   }
   public String getSourceDatastoreMoId() {
      return sourceDatastoreMoId;
   }
   public void setSourceDatastoreMoId(String sourceDatastoreMoId) {
      this.sourceDatastoreMoId = sourceDatastoreMoId;
   }
}
