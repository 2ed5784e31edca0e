/*
 * Queries PrimaryVirtualMachineEntity records: paged by group, all at once, as counts per group,
 * and as lookups from VMs to their groups or by VC MoId.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.PrimaryGroupEntity;
import com.vmware.hms.db.entities.PrimaryVirtualMachineEntity;
import com.vmware.jvsl.persistence.Page;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface PrimaryVirtualMachineRepository
   extends VirtualMachineRepository<PrimaryVirtualMachineEntity> {

   Page<PrimaryVirtualMachineEntity> readVmMoIds(String group, int offset, int limit);

   List<PrimaryVirtualMachineEntity> readAllVmMoIds();

   public int countVms(String groupMoId);

   /**
    * Batch form: a list of VM MoIds yields a String-to-String map.
    */
   Map<String, String> findGroupsFor(List<String> vmMoIds);

   PrimaryGroupEntity findGroupEntityFor(String vmMoId);

   PrimaryVirtualMachineEntity findVmByVcMoId(String vcMoId);

   @Override
   PrimaryVirtualMachineEntity findVmForInstanceUuid(UUID uuid);
}
