/*
 * Finds the HbrHostEntity that links a vCenter host, given by its managed object id, to one HBR
 * server, given by that server's UUID, using a JPQL path query on the inherited entity manager.
 * Constructors forward the entity class and an optional manager and transaction to the superclass,
 * and the lookup opens no transaction of its own.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HbrHostEntity;
import com.vmware.hms.db.repository.HbrHostRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class HbrHostRepositoryImpl extends EntityAdapter<HbrHostEntity> implements HbrHostRepository {

    public HbrHostRepositoryImpl() {
        super(HbrHostEntity.class);
    }

    public HbrHostRepositoryImpl(EntityManager entityManager) {
        super(HbrHostEntity.class, entityManager);
    }

    public HbrHostRepositoryImpl(EntityManager entityManager,
                                 EntityTransaction transaction) {
        super(HbrHostEntity.class, entityManager, transaction);
    }

    @Override
    public HbrHostEntity findByHostVcMoIdAndHbr(final String hostVcMoId,
        final UUID hbrServerUuid) {
        final StringBuilder strQuery = new StringBuilder()
            .append("select hbrHost")
            .append(" from ")
            .append(HbrHostEntity.class.getName())
            .append(" hbrHost")
            .append(" where hbrHost.identification.hbrServer.server.uuid = :hbrServerUuid")
            .append(" and hbrHost.vcHost.vcMoId = :hostVcMoId");

        final Query query = manager.createQuery(strQuery.toString());
        query.setParameter("hostVcMoId", hostVcMoId);
        // The UUID is bound in its string form, so a null hbrServerUuid fails here before any
        // query runs.
        query.setParameter("hbrServerUuid", hbrServerUuid.toString());

        try {
            return (HbrHostEntity) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

}
