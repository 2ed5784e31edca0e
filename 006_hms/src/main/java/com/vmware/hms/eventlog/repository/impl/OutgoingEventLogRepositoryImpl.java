/*
 * Reads and writes outgoing event logs and their part rows through the inherited JPA entity
 * manager, using JPQL built from the entity's simple class name. A published sequence-number
 * ceiling, set from outside through setMaxPublishedSequenceNumber, gates every read of log
 * entities except the unpublished branch of findMaxEventLogSequenceNumber. Logs above the ceiling
 * stay invisible to findAll, per-site reads and per-site counts. Per-site reads return logs in
 * ascending sequenceNumber order, and each log is given this repository and has its event loaded.
 * Parts are stored as separate rows matched to the parent's id.
 */
package com.vmware.hms.eventlog.repository.impl;

import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.eventlog.OutgoingEventLogPartEntity;
import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

public class OutgoingEventLogRepositoryImpl extends EntityAdapter<OutgoingEventLogEntity>
        implements OutgoingEventLogRepository {

    // Only event logs with a sequence number up to this value are visible to readers.
    private volatile long maxPublishedSequenceNumber = -1;

    public OutgoingEventLogRepositoryImpl() {
        super(OutgoingEventLogEntity.class);
    }

    /**
     * No check keeps the value from decreasing. A lower value hides logs above it from all later
     * gated reads.
     */
    public void setMaxPublishedSequenceNumber(long maxPublishedSequenceNumber) {
        this.maxPublishedSequenceNumber = maxPublishedSequenceNumber;
    }

    @Override
    public List<OutgoingEventLogEntity> findAll() {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(OutgoingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("sequenceNumber").append("<=")
                .append(':').append("maxPublishedSN")
                .append(" ORDER BY x.")
                .append("sequenceNumber")
                .toString();

        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("maxPublishedSN", this.maxPublishedSequenceNumber);

        return query.getResultList();
    }

    @Override
    public List<OutgoingEventLogEntity> findTopEventLogsWithoutSequenceNumber(final int maxSize) {
        throw new IllegalStateException("not needed");
    }

    @Override
    public Long findMaxEventLogSequenceNumber(boolean published) {
        final String queryStr = new StringBuilder()
                .append("SELECT MAX(x.").append("sequenceNumber").append(')')
                .append(" FROM ").append(OutgoingEventLogEntity.class.getSimpleName()).append(" x")
                .append(published ? " WHERE x.sequenceNumber<=:maxPublishedSN" : "")
                .toString();
        Query query = this.manager.createQuery(queryStr);
        // The parameter is bound only when the WHERE clause that names it was appended, since
        // binding an absent parameter would be rejected.
        if (published) {
            query.setParameter("maxPublishedSN", this.maxPublishedSequenceNumber);
        }
        Number count = (Number) query.getSingleResult();
        if (count == null) {
            return null;
        }
        return Long.valueOf(count.longValue());
    }

    @Override
    public List<OutgoingEventLogEntity> findEventLogsBySite(final String destinationSiteId,
                                                            final long startSequenceNumber,
                                                            final int maxSize) {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(OutgoingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE")
                .append(" x.").append("destinationSiteId").append('=').append(':')
                .append("destinationSiteId")
                .append(" AND")
                .append(" x.").append("sequenceNumber").append(">=").append(':').append(
                "startSequenceNumber")
                .append(" AND")
                .append(" x.").append("sequenceNumber").append("<=").append(':').append(
                "maxPublishedSN")
                .append(" ORDER BY x.").append("sequenceNumber")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("startSequenceNumber", Long.valueOf(startSequenceNumber));
        query.setParameter("destinationSiteId", destinationSiteId);
        query.setParameter("maxPublishedSN", this.maxPublishedSequenceNumber);
        this.setQueryMaxResults(query, maxSize);

        List<OutgoingEventLogEntity> result = query.getResultList();
        this.prefetchParts(result);

        return result;
    }

    // Attaches this repository to each entity and loads its event before the list is handed out.
    private void prefetchParts(final List<OutgoingEventLogEntity> result) {
        for (int i = 0, size = result.size(); i < size; i++) {
            final OutgoingEventLogEntity entity = result.get(i);
            entity.setOutgoingEventLogRepository(this);
            entity.getEvent();
        }
    }

    @Override
    public void persist(final OutgoingEventLogPartEntity part) {
        this.getManager().persist(part);
    }

    @Override
    public void create(OutgoingEventLogEntity entity) {
        super.create(entity);
        entity.persist(this);
    }

    @Override
    public List<OutgoingEventLogPartEntity> findOutgoingEventLogParts(final String parentId) {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(OutgoingEventLogPartEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("id").append('=').append(':').append(
                "parentId")
                .append(" ORDER BY x.").append("partIndex")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("parentId", parentId);
        return query.getResultList();
    }

    @Override
    public int removeOutgoingEventLogPartsByParentId(final String parentId) {
        final String queryStr = new StringBuilder()
                .append("DELETE FROM ").append(OutgoingEventLogPartEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("id").append('=').append(':').append(
                "parentId")
                .toString();
        final Query query = manager.createQuery(queryStr);
        query.setParameter("parentId", parentId);
        return query.executeUpdate();
    }

    @Override
    public Map<String, Integer> findEventLogsCountByDestinationSite() {
        final String queryStr = new StringBuilder()
                .append("SELECT x.").append("destinationSiteId").append(", COUNT(x)")
                .append(" FROM ").append(OutgoingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("sequenceNumber").append("<=")
                .append(':').append("maxPublishedSN")
                .append(" GROUP BY x.").append("destinationSiteId")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("maxPublishedSN", this.maxPublishedSequenceNumber);

        final Map<String, Integer> result = new HashMap<>();
        final List<Object[]> rows = query.getResultList();
        for (int i = 0, size = rows.size(); i < size; i++) {
            final Object[] row = rows.get(i);
            // The provider chooses COUNT's numeric type, so the count is read through Number and
            // narrowed to int.
            final int count = ((Number) row[1]).intValue();
            result.put((String) row[0], count);
        }
        return result;
    }
}
