/*
 * Implements the replication-statistics repository by reusing EntityAdapter's generic persistence
 * logic and supplying only the entity class the adapter is bound to.
 */
package com.vmware.hms.phcollector.repository.impl;

import com.vmware.hms.phcollector.repository.ReplicationStatsRepository;
import com.vmware.hms.phcollector.stats.ReplicationStatsEntity;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

public class ReplicationStatsRepositoryImpl extends EntityAdapter<ReplicationStatsEntity>
        implements ReplicationStatsRepository {

    public ReplicationStatsRepositoryImpl() {
        super(ReplicationStatsEntity.class);
    }
}
