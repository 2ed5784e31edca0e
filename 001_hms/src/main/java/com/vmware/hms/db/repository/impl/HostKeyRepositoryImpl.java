/*
 * Removes stored host key records for a host. The bulk delete goes through the inherited entity
 * manager and does not load the entities first.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.HostKeyRepository;
import com.vmware.hms.vmcrypt.hks.HostKeyEntity;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import javax.persistence.Query;

public class HostKeyRepositoryImpl extends EntityAdapter<HostKeyEntity>
                                   implements HostKeyRepository {
    public HostKeyRepositoryImpl() {
        super(HostKeyEntity.class);
    }

    @Override
    public void removeByHostId(String hostId) {
        String deleteStatement = new StringBuilder()
                .append("DELETE FROM ").append(type.getCanonicalName()).append(" obj")
                .append(" WHERE ")
                .append("obj.hostId = :hostId")
                .toString();
        Query deleteQuery = manager.createQuery(deleteStatement);
        deleteQuery.setParameter("hostId", hostId);
        // A JPA bulk update needs an active transaction and returns the row count, which is not
        // used here.
        deleteQuery.executeUpdate();
    }
}
