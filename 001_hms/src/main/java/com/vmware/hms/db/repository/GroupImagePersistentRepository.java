/*
 * Base Repository operations for GroupImageEntity, with no added methods.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.GroupImageEntity;
import com.vmware.jvsl.persistence.Repository;

public interface GroupImagePersistentRepository extends Repository<GroupImageEntity> {

}
