/*
 * Adds nothing to the base Repository operations for EventMonitorEntity.
 */
package com.vmware.hms.db.repository;

import com.vmware.hms.db.entities.EventMonitorEntity;
import com.vmware.jvsl.persistence.Repository;

public interface EventMonitorRepository extends Repository<EventMonitorEntity> {

}
