/*
 * Converts a collection move spec and its workflow context into a VmMoveEntity for storage. The
 * collection id becomes the VM mo id, the task mo id becomes the relocation task id, and each disk
 * spec becomes an HbrDrmDiskEntity linked back to the parent entity.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.sdrs.entities.HbrDrmDiskEntity;
import com.vmware.hms.sdrs.entities.VmMoveEntity;

import java.util.ArrayList;
import java.util.List;

public class ReplicaCollectionMoveSpecToVmMoveEntityConverter {

   public static VmMoveEntity fromSpec(ReplicaCollectionMoveSpec spec,
                                       String groupMoId,
                                       boolean scaleOut,
                                       boolean retryOnFailure,
                                       String hmsTaskMoId) {
      // A null spec gives null rather than an empty entity.
      if (spec == null) {
         return null;
      }
      VmMoveEntity vmMoveEntity = new VmMoveEntity();
      vmMoveEntity.setGroupMoId(groupMoId);
      vmMoveEntity.setScaleOut(scaleOut);
      vmMoveEntity.setRetryOnFailure(retryOnFailure);
      vmMoveEntity.setVmMoId(spec.getCollectionId());
      // MoveCollectionRecordSynchronizer later turns this id back into a Task reference.
      vmMoveEntity.setRelocationTaskId(hmsTaskMoId);
      vmMoveEntity.setDrmDisks(fromSpec(spec.getDiskSpecs(), vmMoveEntity));
      return vmMoveEntity;
   }

   /**
    * A null disk array gives a null list; an empty array gives an empty list.
    */
   private static List<HbrDrmDiskEntity> fromSpec(ReplicaDiskMoveSpec[] diskSpecs,
                                                  VmMoveEntity moveEntity) {
      if (diskSpecs == null || moveEntity == null) {
         return null;
      }
      List<HbrDrmDiskEntity> diskEntities = new ArrayList<>();
      for (ReplicaDiskMoveSpec diskSpec : diskSpecs) {
         HbrDrmDiskEntity drmDiskEntity = new HbrDrmDiskEntity();
         drmDiskEntity.setDiskId(diskSpec.getDiskId());
         drmDiskEntity.setSourceDatastoreMoId(diskSpec.getSourceDatastoreMoId());
         drmDiskEntity.setDestinationDatastoreMoId(diskSpec.getDestinationDatastoreMoId());
         // Sets the back-reference so each disk entity points to its owning move entity.
         drmDiskEntity.setVmMoveEntity(moveEntity);
         diskEntities.add(drmDiskEntity);
      }
      return diskEntities;
   }
}
