/*
 * Converts a stored VM move entity into a ReplicaCollectionMoveSpec, with one disk spec per DRM
 * disk entity in list order. Null carries through at every level: a null entity, disk list or list
 * element becomes a null spec, a null array or a null array element.
 */
package com.vmware.hms.sdrs;

import com.vmware.hms.sdrs.entities.HbrDrmDiskEntity;
import com.vmware.hms.sdrs.entities.VmMoveEntity;

import java.util.List;

public class VmMoveEntityToSpecConverter {


   public static ReplicaCollectionMoveSpec toSpec(VmMoveEntity moveEntity) {
      if (moveEntity == null) {
         return null;
      }
      return new ReplicaCollectionMoveSpec(moveEntity.getVmMoId(), toSpec(moveEntity.getDrmDisks()));
   }

   private static ReplicaDiskMoveSpec[] toSpec(List<HbrDrmDiskEntity> drmDisks) {
      if (drmDisks == null) {
         return null;
      }
      int n = drmDisks.size();
      ReplicaDiskMoveSpec[] specs = new ReplicaDiskMoveSpec[n];
      for (int i = 0; i < n; i++) {
         specs[i] = toSpec(drmDisks.get(i));
      }
      return specs;
   }

   private static ReplicaDiskMoveSpec toSpec(HbrDrmDiskEntity diskEntity) {
      if (diskEntity == null) {
         return null;
      }
      // Only the disk id, the source and destination datastore MoIds and the destination path come
      // from the entity; the two remaining arguments are always null.
      ReplicaDiskMoveSpec spec = new ReplicaDiskMoveSpec(diskEntity.getDiskId(), diskEntity.getSourceDatastoreMoId(),
            diskEntity.getDestinationPath(), null, diskEntity.getDestinationDatastoreMoId(), diskEntity.getDestinationPath(), null);
      return spec;
   }

}
