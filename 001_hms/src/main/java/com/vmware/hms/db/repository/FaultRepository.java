/*
 * Extends the FaultEntity repository with a bulk lookup by integer ids and a removal that takes a
 * caller-supplied slf4j Logger.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public interface FaultRepository extends Repository<FaultEntity> {
   List<FaultEntity> findEntities(Collection<Integer> ids);

   void removeOrLogWarning(FaultEntity faultEntity, Logger logger);
}
