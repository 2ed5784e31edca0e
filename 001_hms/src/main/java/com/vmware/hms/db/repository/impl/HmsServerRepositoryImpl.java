/*
 * Looks up HmsServerEntity rows by uuid, site name or address through JPQL on the inherited entity
 * manager. The uuid and name lookups begin and end the inherited transaction themselves and turn a
 * missing row into null, so they must be called while that transaction is idle. The address lookup
 * runs on whatever transaction the caller holds and returns a list that may be empty. Constructors
 * only forward the entity class and an optional database service, manager or transaction to the
 * superclass.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class HmsServerRepositoryImpl extends EntityAdapter<HmsServerEntity> implements HmsServerRepository {

    public HmsServerRepositoryImpl() {
        super(HmsServerEntity.class);
    }

    public HmsServerRepositoryImpl(DatabaseService dbService) {
        super(HmsServerEntity.class, dbService);
    }

    public HmsServerRepositoryImpl(EntityManager manager) {
        super(HmsServerEntity.class, manager);
    }

    public HmsServerRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
        super(HmsServerEntity.class, manager, transaction);
    }

    /**
     * The uuid is compared in its string form, so it must be non-null. Two matching rows raise
     * NonUniqueResultException, which leaves through the finally block to the caller.
     */
    @Override
    public HmsServerEntity findByUUID(UUID uuid) {
        HmsServerEntity result = null;
        // Start transaction ..
        try {
            // Beginning the inherited transaction here means this call must not overlap another
            // use of that transaction.
            transaction.begin();

            // build query
            StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(type.getCanonicalName())
                .append(" obj where obj.server.uuid = :uuid");
            Query getRequest = manager.createQuery(query.toString());

            // set the parameter
            getRequest.setParameter("uuid", uuid.toString());

            result = (HmsServerEntity) getRequest.getSingleResult();

            transaction.commit();
        } catch (NoResultException e) {
            result = null;
        } finally {
            // Ensure the transaction is rolled back in the case of failure...
            if (transaction.isActive()) {
                transaction.rollback();
            }
        }

        return result;
    }

    /**
     * Matches server.siteName exactly and returns the whole entity. Only NoResultException is
     * turned into null, so a duplicate site name raises NonUniqueResultException.
     */
    @Override
    public HmsServerEntity findByName(String name) {
        HmsServerEntity result = null;
        // Start transaction ..
        try {
            // The same transaction rule as findByUUID applies here, because this method also
            // begins the inherited transaction itself.
            transaction.begin();

            // build query
            StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(type.getCanonicalName())
                .append(" obj where obj.server.siteName = :siteName");
            Query getRequest = manager.createQuery(query.toString());

            // set the parameter
            getRequest.setParameter("siteName", name);

            result = (HmsServerEntity) getRequest.getSingleResult();

            transaction.commit();
        } catch (NoResultException e) {
            result = null;
        } finally {
            // Ensure the transaction is rolled back in the case of failure...
            if (transaction.isActive()) {
                transaction.rollback();
            }
        }

        return result;
    }

    /**
     * List the HMS server entities by address.
     *
     * @param address the address of the server
     * @return the list of HMS servers.
     */
    @Override
    public List<HmsServerEntity> findByAddress(String address) {
        // Address matching is exact equality on server.address, so every server that shares one
        // address comes back, and no match gives an empty list.
        final Query selectServerByIp = manager
                .createQuery(new StringBuilder()
                        .append("select obj from ")
                        .append(type.getCanonicalName())
                        .append(" obj where obj.server.address = :address")
                        .toString());
        selectServerByIp.setParameter("address", address);
        return selectServerByIp.getResultList();
    }

}
