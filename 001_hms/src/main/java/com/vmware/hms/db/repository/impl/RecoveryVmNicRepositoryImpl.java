/*
 * Loads the recovery NIC entities of a set of VM managed-object ids with one JPA query and groups
 * them by the id of each NIC's VM. The entity manager comes from the adapter base class, which the
 * constructor binds to the NIC entity type.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.hms.db.repository.RecoveryVmNicRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

public class RecoveryVmNicRepositoryImpl extends
      EntityAdapter<RecoveryVmNicEntity> implements RecoveryVmNicRepository {

   public RecoveryVmNicRepositoryImpl() {
      super(RecoveryVmNicEntity.class);
   }

   /**
    * @param vmMoIds
    *           a set of String
    * @return A map of Vm MoId to list of recovery NIC entities associated with
    *         it.
    */
   @Override
   public Map<String, List<RecoveryVmNicEntity>> findRecoveryVmNicEntitiesForVmMoIds(Set<String> vmMoIds) {
      // An empty set skips the query and returns an immutable empty map, unlike the mutable
      // HashMap returned otherwise.
      if (vmMoIds.isEmpty()) {
         return Collections.emptyMap();
      }

      StringBuilder stringBuilder = new StringBuilder("select nic from ")
            .append(RecoveryVmNicEntity.class.getCanonicalName()).append(" nic")
            .append(" where nic.vmMoValue in (:vms)");
      Query query = manager.createQuery(stringBuilder.toString());
      query.setParameter("vms", vmMoIds);
      List<RecoveryVmNicEntity> nics = query.getResultList();

      // The NIC count bounds the number of distinct VMs, so this is an upper bound on capacity.
      Map<String, List<RecoveryVmNicEntity>> groupedNics = new HashMap<String, List<RecoveryVmNicEntity>>(
            nics.size());
      for (int i = 0, len = nics.size(); i < len; ++i) {
         RecoveryVmNicEntity nic = nics.get(i);
         // VM ids that have no NICs get no entry, so callers see a missing key rather than an
         // empty list.
         String vmId = nic.getVm().getMoValue();

         List<RecoveryVmNicEntity> list = groupedNics.get(vmId);
         // The first NIC of a VM creates its list. For example, NICs a and b of vm-1 and c of vm-2
         // give {vm-1:[a,b], vm-2:[c]}, in query result order.
         if (list == null) {
            list = new LinkedList<RecoveryVmNicEntity>();
            groupedNics.put(vmId, list);
         }
         list.add(nic);
      }

      return groupedNics;
   }
}
