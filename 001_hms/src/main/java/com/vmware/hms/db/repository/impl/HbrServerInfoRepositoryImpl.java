/*
 * Reads HbrServerInfoEntity rows, with one query that collects every row whose
 * connectionStatusUpdateRequested flag is set. The constructors pass the entity class and an
 * optional manager to the superclass, and the query runs on whatever transaction the caller holds.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HbrServerInfoEntity;
import com.vmware.hms.db.repository.HbrServerInfoRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class HbrServerInfoRepositoryImpl
        extends EntityAdapter<HbrServerInfoEntity>
        implements HbrServerInfoRepository {

    public HbrServerInfoRepositoryImpl() {
        super(HbrServerInfoEntity.class);
    }

    public HbrServerInfoRepositoryImpl(EntityManager manager) {
        super(HbrServerInfoEntity.class, manager);
    }

    @Override
    public List<HbrServerInfoEntity> listAllConnectionStatusUpdateRequested() {
        final StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(HbrServerInfoEntity.class.getCanonicalName())
                .append(" as obj where obj.connectionStatusUpdateRequested = :connectionStatusUpdateRequested");
        final Query getRequest = manager.createQuery(query.toString());
        // Only rows whose flag is exactly TRUE match, so rows holding false or null are left out.
        // When nothing matches the result is an empty list, not null.
        getRequest.setParameter("connectionStatusUpdateRequested", Boolean.TRUE);
        return getRequest.getResultList();
    }
}
