/*
 * Queries over secondary virtual machines: paging and counting the VMs of one group, mapping VMs
 * to their groups on a site, and finding which groups or datastores hold replica configuration
 * files.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.SecondaryVirtualMachineEntity;
import com.vmware.jvsl.persistence.Page;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface SecondaryVirtualMachineRepository 
extends VirtualMachineRepository<SecondaryVirtualMachineEntity> {
   /**
    * Returns one page of VM entities for a group, beginning at start and sized by amount; countVms
    * gives the total for the same group.
    */
   public Page<SecondaryVirtualMachineEntity> readVmMoIds(
         String groupId,
         int start,
         int amount);

   public int countVms(String groupId);

   @Override
   public SecondaryVirtualMachineEntity findVmForInstanceUuid(UUID uuid);

   /**
    * Gets the group MoIDs for each VM passed with the given site and VM MoIDs.
    *
    * @param site  site in which the VMS should be searched.
    * @param vmMoIds List of VM MoIDs.
    * @return The map with keys - vm moids and values - group ids.
    */
   public Map<String, String> findGroupsFor(String site, List<String> vmMoIds);
   public Map<String, String> findDistinctReplicaDatastores();
   public Set<String> findGroupsByConfigFilesDatastore(String datastoreMoId);
   public Set<String> findGroupsByConfigFilesDatastoreUuid(String datastoreMoId, String dsUuid);
   public Set<String> getDatastoresMoIdsWithReplicationConfigFiles(
      boolean includePlacecholders, boolean includeRecoveryDatastores);
}
