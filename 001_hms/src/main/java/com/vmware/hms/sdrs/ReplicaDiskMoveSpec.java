/*
 * Holds the description of one replica disk move: the disk id plus the datastore, path and
 * datastore-cluster ids on the source side and on the destination side. All values are set once by
 * the constructor and only read afterwards, through the getters or through toString for logging.
 */
package com.vmware.hms.sdrs;

public class ReplicaDiskMoveSpec {
   private String diskId;
   private String sourceDatastoreMoId;
   private String sourcePath;
   private String sourceDsClusterMoId;
   private String destinationDatastoreMoId;
   private String destinationPath;
   private String destinationDsClusterMoId;
   
   /**
    * Arguments are taken in source-then-destination order and stored without any check, so null
    * values are kept and later returned as null.
    */
   public ReplicaDiskMoveSpec(String diskId, String sourceDatastoreMoId,
         String sourcePath, String sourceDsClusterMoId,
         String destinationDatastoreMoId, String destinationPath,
         String destinationDsClusterMoId) {
      super();
      this.diskId = diskId;
      this.sourceDatastoreMoId = sourceDatastoreMoId;
      this.sourcePath = sourcePath;
      this.sourceDsClusterMoId = sourceDsClusterMoId;
      this.destinationDatastoreMoId = destinationDatastoreMoId;
      this.destinationPath = destinationPath;
      this.destinationDsClusterMoId = destinationDsClusterMoId;
   }

   public String getDiskId() {
      return diskId;
   }

   public String getSourcePath() {
      return sourcePath;
   }

   public String getSourceDatastoreMoId() {
      return sourceDatastoreMoId;
   }

   public String getDestinationDatastoreMoId() {
      return destinationDatastoreMoId;
   }

   public String getDestinationPath() {
      return destinationPath;
   }

   public String getDestinationDsClusterMoId() {
      return destinationDsClusterMoId;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(ReplicaDiskMoveSpec.class.getSimpleName());
      sb.append("; diskId: ").append(diskId);
      sb.append("; sourceDatastoreMoId: ").append(sourceDatastoreMoId);
      sb.append("; sourcePath: ").append(sourcePath);
      sb.append("; sourceDsClusterMoIdr: ").append(sourceDsClusterMoId);
      sb.append("; destinationDatastoreMoId: ").append(destinationDatastoreMoId);
      sb.append("; destinationPath: ").append(destinationPath);
      sb.append("; destinationDsClusterMoId: ").append(destinationDsClusterMoId);
      sb.append(']');
      return sb.toString();
   }
   
   

}
