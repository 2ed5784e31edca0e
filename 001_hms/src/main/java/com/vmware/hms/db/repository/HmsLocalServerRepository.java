/*
 * Adds one accessor to the HmsLocalServerEntity repository, getLocalSite, which returns a single
 * entity.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.HmsLocalServerEntity;
import com.vmware.jvsl.persistence.Repository;

public interface HmsLocalServerRepository extends Repository<HmsLocalServerEntity> {
   HmsLocalServerEntity getLocalSite();
}
