/*
 * Translates replica move specs between the internal sdrs types and the hmsdrs vmodl types in both
 * directions. A collection spec carries a collection id and an array of disk specs; each disk spec
 * maps across by disk id and source and destination datastore moids.
 */
package com.vmware.hms.vmomifacade.converters.hms.srds;

import com.vmware.hms.sdrs.ReplicaCollectionMoveSpec;
import com.vmware.hms.sdrs.ReplicaDiskMoveSpec;
import com.vmware.vim.binding.hmsdrs.HbrDrmCollectionMoveSpec;
import com.vmware.vim.binding.hmsdrs.HbrDrmDiskMoveSpec;

public class ReplicaCollectionMoveSpecVmodlConverter {
   public static HbrDrmCollectionMoveSpec toVmodl(ReplicaCollectionMoveSpec moveSpec) {
      if (moveSpec == null) {
         return null;
      }
      HbrDrmCollectionMoveSpec spec = new HbrDrmCollectionMoveSpec(moveSpec.getCollectionId(),
         toVmodl(moveSpec.getDiskSpecs()));
      return spec;
   }

   public static HbrDrmDiskMoveSpec[] toVmodl(ReplicaDiskMoveSpec[] diskSpecs) {
      // A null array gives null, and a null element becomes a null element through the single-disk
      // overload.
      if (diskSpecs == null) {
         return null;
      }
      int n = diskSpecs.length;
      HbrDrmDiskMoveSpec[] result = new HbrDrmDiskMoveSpec[n];
      for (int i = 0; i < n; i++) {
         result[i] = toVmodl(diskSpecs[i]);
      }
      return result;
   }

   private static HbrDrmDiskMoveSpec toVmodl(ReplicaDiskMoveSpec diskSpec) {
      if (diskSpec == null) {
         return null;
      }
      HbrDrmDiskMoveSpec spec = new HbrDrmDiskMoveSpec(diskSpec.getDiskId(),
         diskSpec.getSourceDatastoreMoId(), diskSpec.getDestinationDatastoreMoId());
      return spec;
   }

   public static ReplicaCollectionMoveSpec fromVmodl(HbrDrmCollectionMoveSpec spec) {
      if (spec == null) {
         return null;
      }
      ReplicaCollectionMoveSpec replicaCollectionMoveSpec = new ReplicaCollectionMoveSpec(spec.getCollectionId(),
         fromVmodl(spec.getDiskSpecs()));
      return replicaCollectionMoveSpec;
   }

   private static ReplicaDiskMoveSpec[] fromVmodl(HbrDrmDiskMoveSpec[] diskSpecs) {
      // Unlike the toVmodl direction, a null array becomes an empty one, so fromVmodl never hands
      // ReplicaCollectionMoveSpec a null disk array.
      if (diskSpecs == null) {
         return new ReplicaDiskMoveSpec[0];
      }
      int n = diskSpecs.length;
      ReplicaDiskMoveSpec[] result = new ReplicaDiskMoveSpec[n];
      for (int i = 0; i < n; i++) {
         HbrDrmDiskMoveSpec diskSpec = diskSpecs[i];
         // Only the id and the two datastore moids exist on the vmodl side, so the other four
         // arguments are null; a null element in the input throws NullPointerException here.
         ReplicaDiskMoveSpec replicaDiskMoveSpec = new ReplicaDiskMoveSpec(
            diskSpec.getDiskId(),
            diskSpec.getSourceDatastoreMoId(),
            null,
            null,
            diskSpec.getDestinationDatastoreMoId(),
            null,
            null
         );
         result[i] = replicaDiskMoveSpec;
      }
      return result;
   }
}
