/*
 * Immutable pairing of a collection move spec and a storage profile spec, so both can be passed as
 * one reconfigure request; neither argument is checked for null, and the getters return the
 * references exactly as given.
 */
package com.vmware.hms.sdrs;

/**
 * Spec combining the move spec of replicated disks and vm config files
 * with the storage profile spec to be applied to them.
 */
public class ReplicaReconfigureSpec {

   private final ReplicaCollectionMoveSpec replicaCollectionMoveSpec;
   private final ReplicaStorageProfileSpec replicaStorageProfileSpec;


   public ReplicaReconfigureSpec(ReplicaCollectionMoveSpec replicaCollectionMoveSpec,
         ReplicaStorageProfileSpec replicaStorageProfileSpec) {
      this.replicaCollectionMoveSpec = replicaCollectionMoveSpec;
      this.replicaStorageProfileSpec = replicaStorageProfileSpec;
   }

   public ReplicaCollectionMoveSpec getReplicaCollectionMoveSpec() {
      return this.replicaCollectionMoveSpec;
   }

   public ReplicaStorageProfileSpec getReplicaStorageProfileSpec() {
      return this.replicaStorageProfileSpec;
   }
}
