/*
 * Queries DiskEntity data and the SecondaryVirtualMachineEntity objects tied to disks, looked up
 * by VM MoIds, datastore MoIds, replica datastores, or an encryption key with a cluster id.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DiskRepository extends Repository<DiskEntity> {

   /**
    * Batch lookup: one set of VM MoIds yields DiskEntity lists in a map keyed by String.
    */
   Map<String, List<DiskEntity>> findDiskEntitiesForVmMoIds(
      Set<String> vmMoIds);

   List<SecondaryVirtualMachineEntity> findReplicatedVmsForDatastoreMoIds(
      Set<String> datastoreMoIds);

   /**
    * Loads all replicated VMs that have one or more replicated disks.
    *
    * @return All replicated VMs that have one or more replicated disks.
    */
   Collection<SecondaryVirtualMachineEntity> listReplicatedVmsWithDisks();

   /**
    * Loads all VMs that have one or more disks.
    *
    * @return All VMs that have one or more disks.
    */
   Collection<SecondaryVirtualMachineEntity> listAllVmsWithDisks();

   public Map<String, String> findDistinctReplicaDatastores();

   public Set<String> findGroupsByReplicaDiskDatastore(String datastoreMoId);

   /**
    * This variant of the query above also takes a vcMoId; both return Sets, so a group id never
    * repeats in a result.
    */
   public Set<String> findGroupsByReplicaDiskDatastoreUuid(
      String datastoreMoId, String vcMoId);

   public List<String> findSecondaryReplicationsByEncryptionKey(
      String keyId, String clusterId);
}
