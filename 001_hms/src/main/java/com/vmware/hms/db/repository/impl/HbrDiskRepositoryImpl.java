/*
 * Looks up HbrDiskEntity rows through JPQL on the inherited entity manager, adding a query by
 * replicationId to the generic entity operations of the superclass. The constructors only pass the
 * entity class, and optionally a manager, up to it.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.repository.HbrDiskRepository;
import com.vmware.hms.replica.HbrDiskEntity;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class HbrDiskRepositoryImpl extends
        EntityAdapter<HbrDiskEntity> implements HbrDiskRepository {

    public HbrDiskRepositoryImpl() {
        super(HbrDiskEntity.class);
    }

    public HbrDiskRepositoryImpl(EntityManager entityManager) {
        super(HbrDiskEntity.class, entityManager);
    }

    /**
     * Two or more matching rows raise NonUniqueResultException, and neither that nor the no-match
     * exception is caught here, so callers handle both.
     */
    @Override
    public HbrDiskEntity findByReplicationId(String replicationId) {
        final StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(HbrDiskEntity.class.getCanonicalName())
                .append(" as obj where obj.replicationId = :replicationId");
        final Query getRequest = manager.createQuery(query.toString());
        getRequest.setParameter("replicationId", replicationId);
        // Assume that there will be only one match, so use getSingleResult (throws exception if none matched)
        return (HbrDiskEntity) getRequest.getSingleResult();
    }

}
