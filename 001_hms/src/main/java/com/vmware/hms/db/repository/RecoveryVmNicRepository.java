/*
 * Batch lookup of RecoveryVmNicEntity rows: a set of VM MoIds yields a String-keyed map of entity
 * lists.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.RecoveryVmNicEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RecoveryVmNicRepository extends Repository<RecoveryVmNicEntity> {

   public Map<String, List<RecoveryVmNicEntity>> findRecoveryVmNicEntitiesForVmMoIds(
      Set<String> vmMoIds);
}
