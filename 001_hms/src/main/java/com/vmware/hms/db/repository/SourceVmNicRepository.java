/*
 * Repository for SourceVmNicEntity records with only the generic operations.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.SourceVmNicEntity;
import com.vmware.jvsl.persistence.Repository;

public interface SourceVmNicRepository extends Repository<SourceVmNicEntity> {}
