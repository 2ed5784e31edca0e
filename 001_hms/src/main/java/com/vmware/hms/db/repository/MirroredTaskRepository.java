/*
 * Base Repository operations for MirroredTaskEntity, with no added methods.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.MirroredTaskEntity;
import com.vmware.jvsl.persistence.Repository;

public interface MirroredTaskRepository extends Repository<MirroredTaskEntity> {

}
