/*
 * Repository type for persisted ReplicationStatsEntity records, with all operations inherited.
 */
package com.vmware.hms.phcollector.repository;

import com.vmware.hms.phcollector.stats.ReplicationStatsEntity;
import com.vmware.jvsl.persistence.Repository;

public interface ReplicationStatsRepository extends Repository<ReplicationStatsEntity> {
}
