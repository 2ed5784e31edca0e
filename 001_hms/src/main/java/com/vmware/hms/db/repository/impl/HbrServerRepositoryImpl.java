/*
 * Runs JPQL queries over HbrServerEntity and the related tag, secondary group and host entities,
 * all through the entity manager, transaction and type inherited from the superclass. Most lookups
 * run on whatever transaction the caller holds. findByName and listUuidsByConnectionStatus begin
 * the inherited transaction themselves, so they must be called while it is idle. Single-row
 * lookups turn a missing row into null, and list queries return an empty list. The host-state
 * queries join host records by matching hostId to vcMoId and filter on HostState codes written
 * into the query text.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.HbrTagEntity;
import com.vmware.hms.db.entities.HostEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class HbrServerRepositoryImpl extends EntityAdapter<HbrServerEntity> implements HbrServerRepository {

    public HbrServerRepositoryImpl() {
        super(HbrServerEntity.class);
    }

    public HbrServerRepositoryImpl(DatabaseService dbService) {
        super(HbrServerEntity.class, dbService);
    }

    public HbrServerRepositoryImpl(EntityManager manager) {
        super(HbrServerEntity.class, manager);
    }

    public HbrServerRepositoryImpl(EntityManager manager, EntityTransaction transaction) {
        super(HbrServerEntity.class, manager, transaction);
    }

    /**
     * Returns only the moValue of the server with the given hbrServerName, as a string. No row, or
     * an EntityNotFoundException, gives null, while several rows raise NonUniqueResultException,
     * which leaves through the finally block.
     */
    @Override
    public String findByName(String name) {
        String result;
        // Start transaction ..
        try {
            // Beginning the inherited transaction here means this call must not be made while that
            // transaction is already active.
            transaction.begin();

            // build query
            StringBuilder query = new StringBuilder()
                .append("select obj.moValue from ")
                .append(HbrServerEntity.class.getCanonicalName())
                .append(" as obj where obj.hbrServerName = :siteName");
            Query getRequest = manager.createQuery(query.toString());

            // set the parameter
            getRequest.setParameter("siteName", name);

            result = getRequest.getSingleResult().toString();

            transaction.commit();
        } catch (NoResultException e) {
            result = null;
        } catch (EntityNotFoundException e) {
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
     * Returns the string uuids of servers whose connected flag equals the argument. The query is
     * built before the transaction begins, and only the read runs between begin and commit.
     */
    @Override
    public List<String> listUuidsByConnectionStatus(boolean connected) {
        try {
            final StringBuilder query = new StringBuilder()
                .append("select obj.server.uuid from ")
                .append(HbrServerEntity.class.getCanonicalName())
                .append(" as obj where obj.connected = :connected");
            final Query getRequest = manager.createQuery(query.toString());
            getRequest.setParameter("connected", connected);
            transaction.begin();
            final List<String> result = getRequest.getResultList();
            transaction.commit();
            return result;
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
        }
    }

    /**
     * Uses the same filter as listUuidsByConnectionStatus but returns whole entities, and it runs
     * on the caller's transaction instead of opening one.
     */
    @Override
    public List<HbrServerEntity> listHbrServersByConnectionStatus(boolean connected) {
        final StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(HbrServerEntity.class.getCanonicalName())
                .append(" as obj where obj.connected = :connected");
        final Query getRequest = manager.createQuery(query.toString());
        getRequest.setParameter("connected", connected);
        return getRequest.getResultList();
    }

    /**
     * Returns uuids rather than entities for servers flagged for a connection status update,
     * matching only rows where the flag is TRUE.
     */
    @Override
    public List<String> listAllConnectionStatusUpdateRequested() {
        final StringBuilder query = new StringBuilder()
                .append("select obj.server.uuid from ")
                .append(HbrServerEntity.class.getCanonicalName())
                .append(" as obj where obj.connectionStatusUpdateRequested = :connectionStatusUpdateRequested");
        final Query getRequest = manager.createQuery(query.toString());
        getRequest.setParameter("connectionStatusUpdateRequested", Boolean.TRUE);
        return getRequest.getResultList();
    }


    /**
     * The uuid must be non-null because it is bound as a string. No row, or an
     * EntityNotFoundException, yields null, and this lookup opens no transaction.
     */
    @Override
    public HbrServerEntity findByUuid(UUID uuid) {
        HbrServerEntity result = null;
        try {
            StringBuilder query = new StringBuilder()
                .append("select obj from ")
                .append(HbrServerEntity.class.getCanonicalName())
                .append(" as obj where obj.server.uuid = :uuid");
            Query getRequest = manager.createQuery(query.toString());

            // set the parameter
            getRequest.setParameter("uuid", uuid.toString());

            result = (HbrServerEntity) getRequest.getSingleResult();
        } catch (NoResultException e) {
            result = null;
        } catch (EntityNotFoundException e) {
            result = null;
        }
        return result;
    }

    /**
     * Collects the moValue of every SecondaryGroupEntity whose hbrServer has the given server
     * uuid, so a server with no groups yields an empty list.
     */
    @Override
    public List<String> getConfiguredGroups(UUID uuid) {
        final StringBuilder query = new StringBuilder()
            .append("select obj.moValue from ")
            .append(SecondaryGroupEntity.class.getCanonicalName())
            .append(" as obj where obj.hbrServer.server.uuid = :uuid");
        final Query getGroups = manager.createQuery(query.toString());
        getGroups.setParameter("uuid", uuid.toString());
        return getGroups.getResultList();
    }

    /**
     * List the HBR server entities by address.
     *
     * @param address the address of the server
     * @return the list of HBR servers.
     */
    @Override
    public List<HbrServerEntity> findByAddress(String address) {
        final Query selectServerByIp = manager
                .createQuery(new StringBuilder()
                        .append("select obj from ")
                        .append(type.getCanonicalName())
                        .append(" obj where obj.server.address = :address")
                        .toString());
        selectServerByIp.setParameter("address", address);
        return selectServerByIp.getResultList();
    }

    /**
     * Selects servers registered at the loopback address whose uuid differs from currentHbrUuid,
     * so the server with that uuid is never among the results.
     */
    @Override
    public List<HbrServerEntity> findOldEmbeddedHbrServers(String currentHbrUuid) {
        final Query selectHbrs = manager.createQuery(new StringBuilder()
                .append("select obj from ").append(type.getCanonicalName())
                .append(" obj where obj.server.address = :address and obj.server.uuid <> :uuid")
                .toString());
        selectHbrs.setParameter("address", "127.0.0.1");
        selectHbrs.setParameter("uuid", currentHbrUuid);
        return selectHbrs.getResultList();
    }

    /**
     * Gets HBR servers that has the given tag.
     *
     * @param tag to filter by
     * @return list of HBR servers
     */
    @Override
    public List<HbrServerEntity> findByTag(final String tag) {
        // The left outer join would keep servers without tags, but the where test on tag.hbrTag
        // then drops them, since a null tag never equals the argument.
        final Query selectHbrs = manager.createQuery(
                new StringBuilder()
                        .append("select hbr from ").append(type.getCanonicalName()).append(" hbr ")
                        .append("left outer join hbr.serverTags tag ")
                        .append("where tag.hbrTag = :tag")
                        .toString());
        selectHbrs.setParameter("tag", tag);
        return selectHbrs.getResultList();
    }

    /**
     * remove tag from hbr
     *
     * @param hbrMoId the mo id of the hbr
     * @param tag  the name of the tag to be removed.
     * @return true if any tag was removed; false otherwise.
     */
    @Override
    public boolean removeTagFromHbr(final String hbrMoId, final String tag) {

        final StringBuilder queryStr = new StringBuilder()
                .append("DELETE ").append(HbrTagEntity.class.getCanonicalName()).append(" t")
                .append(" WHERE")
                .append(" t.hbrServer.moValue = :hbrmoid and")
                .append(" t.hbrTag = :tag");
        // Deletes in bulk every HbrTagEntity whose server has this moValue and whose hbrTag equals
        // tag. The method begins no transaction, so the caller's must be active. As a JPQL bulk
        // operation it bypasses the persistence context, so entities already loaded there are not
        // updated.
        final Query query = manager.createQuery(queryStr.toString());
        query.setParameter("hbrmoid",hbrMoId);
        query.setParameter("tag",tag);

        // update must be done inside a transaction
        if(query.executeUpdate() > 0) return true;
        else return false;
    }

    /**
     * The whole collection is bound as one IN parameter. Ids that match no server add nothing, and
     * duplicate ids do not repeat results.
     */
    @Override
    public List<HbrServerEntity> findHbrsrvuwByHostId(Collection<String> hostIds) {

        String queryStr = new StringBuilder()
            .append("SELECT obj FROM ")
            .append(type.getCanonicalName())
            .append(" obj WHERE obj.hostId IN :hostIds")
            .toString();
        Query query = manager.createQuery(queryStr);
        query.setParameter("hostIds", hostIds);
        return query.getResultList();
    }
    
    /**
     * Returns hostIds of servers that have a hostId but either have no HostEntity with that vcMoId
     * or have one in the REMOVED or DELETED state. The left join is what lets the no-host case
     * through, since host.vcMoId is then null.
     */
    @Override
    public List<String> getHbrsrvuwHostIdsWithoutHostEntity() {
        String queryStr = new StringBuilder()
            .append("SELECT obj.hostId FROM ")
            .append(type.getCanonicalName())
            .append(" obj LEFT JOIN ")
            .append(HostEntity.class.getCanonicalName())
            .append(" host ON obj.hostId = host.vcMoId ")
            .append("WHERE obj.hostId IS NOT NULL ")
            .append("AND (host.vcMoId IS NULL OR host.state IN (")
                .append(HostEntity.HostState.REMOVED.getCode()).append(", ")
                .append(HostEntity.HostState.DELETED.getCode()).append("))")
            .toString();

        Query query = manager.createQuery(queryStr);
        return query.getResultList();
    }

    @Override
    public List<String> getHbrsrvuwsByHostStates(final HostEntity.HostState... hostStates) {

        // A null or empty array throws NullPointerException, because the loop and the
        // trailing-comma trim below need at least one state to form the IN list.
        if (hostStates == null || hostStates.length == 0) {
            throw new NullPointerException("hostState");
        }

        StringBuilder q = new StringBuilder();
        q.append("SELECT hbr.hostId FROM ").append(type.getCanonicalName()).append(" hbr");
        q.append(" LEFT JOIN ").append(HostEntity.class.getCanonicalName()).append(" host ON hbr.hostId = host.vcMoId");
        q.append(" WHERE hbr.hostId IS NOT NULL");
        // Unlike getHbrsrvuwHostIdsWithoutHostEntity, hostIds with no HostEntity row are not
        // returned here. The joined state is then null and fails the IN test, so the left join
        // acts like an inner join.
        q.append(" AND host.state IN (");
        // For REMOVED and DELETED, the loop appends two codes, each followed by a comma. The trim
        // removes only the last comma, so the clause closes as IN (code1,code2).
        for (final HostEntity.HostState state : hostStates) {
            q.append(state.getCode()).append(',');
        }
        // drop the trailing comma
        q.setLength(q.length() - 1);
        q.append(")");

        final Query query = manager.createQuery(q.toString());
        return query.getResultList();
    }

    /**
     * Returns only servers whose hostUUID is null, and an empty list when there are none.
     */
    @Override
    public List<HbrServerEntity> listHbrAppliances() {
        String queryStr = new StringBuilder()
            .append("SELECT obj FROM ")
            .append(type.getCanonicalName())
            .append(" obj WHERE obj.hostUUID IS NULL")
            .toString();
        Query query = manager.createQuery(queryStr);
        return query.getResultList();
    }
}
