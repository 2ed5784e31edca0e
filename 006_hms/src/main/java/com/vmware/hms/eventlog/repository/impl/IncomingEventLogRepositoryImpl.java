/*
 * Reads and updates stored incoming event logs and their part rows through the JPA entity manager
 * inherited from EntityAdapter. Every query is a JPQL string built from the entity's simple class
 * name, with values bound as named parameters. Logs move through processing states.
 * findTopUnprocessedEventLogs hands out UNPROCESSED logs in id order, and
 * markAllPendingEventLogsAsUnprocessed returns any PENDING ones to that pool. Parts are stored as
 * separate rows, matched to their parent's id and read back in partIndex order.
 */
package com.vmware.hms.eventlog.repository.impl;

import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.IncomingEventLogPartEntity;
import com.vmware.hms.eventlog.repository.IncomingEventLogRepository;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

public class IncomingEventLogRepositoryImpl extends EntityAdapter<IncomingEventLogEntity>
        implements IncomingEventLogRepository {
    public IncomingEventLogRepositoryImpl() {
        super(IncomingEventLogEntity.class);
    }

    @Override
    public Long findMaxEventLogSequenceNumberBySite(final String sourceSiteId) {
        String queryStr = new StringBuilder()
                .append("SELECT MAX(x.").append("sequenceNumber").append(')')
                .append(" FROM ").append(IncomingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("sourceSiteId").append('=').append(':')
                .append("sourceSiteId")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("sourceSiteId", sourceSiteId);
        // The provider picks the numeric type of MAX, so the result is read through Number before
        // it is widened to Long.
        Number n = (Number) query.getSingleResult();
        if (n == null) {
            return null;
        }
        return Long.valueOf(n.longValue());
    }

    @Override
    public List<IncomingEventLogEntity> findTopUnprocessedEventLogs(final int maxSize) {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(IncomingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("processingState").append('=').append(':')
                .append("state")
                .append(" ORDER BY x.").append("id")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        // The processingState column is compared with the state's code rather than the enum, so
        // the parameter is bound with getCode().
        query.setParameter("state", IncomingEventLogEntity.ProcessingState.UNPROCESSED.getCode());
        this.setQueryMaxResults(query, maxSize);

        List<IncomingEventLogEntity> result = query.getResultList();
        this.prefetchParts(result);

        return result;
    }

    // Loads the event of each entity before the list is handed out.
    private void prefetchParts(final List<IncomingEventLogEntity> result) {
        for (int i = 0, size = result.size(); i < size; i++) {
            final IncomingEventLogEntity entity = result.get(i);
            entity.getEvent();
        }
    }

    @Override
    public void markAllPendingEventLogsAsUnprocessed() {
        final String queryStr = new StringBuilder()
                .append("UPDATE ").append(IncomingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" SET x.").append("processingState").append('=').append(':')
                .append("newState")
                .append(" WHERE x.").append("processingState").append('=').append(':')
                .append("oldState")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("newState", IncomingEventLogEntity.ProcessingState.UNPROCESSED.getCode());
        query.setParameter("oldState", IncomingEventLogEntity.ProcessingState.PENDING.getCode());
        query.executeUpdate();
    }

    @Override
    public List<IncomingEventLogPartEntity> findIncomingEventLogParts(final String parentId) {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(IncomingEventLogPartEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("id").append('=').append(':').append(
                "parentId")
                .append(" ORDER BY x.").append("partIndex")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("parentId", parentId);
        return query.getResultList();
    }

    @Override
    public void create(IncomingEventLogEntity entity) {
        super.create(entity);
        entity.persist(this);
    }

    @Override
    public void persist(final IncomingEventLogPartEntity part) {
        this.getManager().persist(part);
    }

    @Override
    public int removeIncomingEventLogPartsByParentId(final String parentId) {
        final String queryStr = new StringBuilder()
                .append("DELETE FROM ").append(IncomingEventLogPartEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("id").append('=').append(':')
                .append("parentId")
                .toString();
        final Query query = manager.createQuery(queryStr);
        query.setParameter("parentId", parentId);
        return query.executeUpdate();
    }

    @Override
    public List<IncomingEventLogEntity> findOldestEventLogsBySourceSite(final String sourceSiteId, final int maxSize) {
        final String queryStr = new StringBuilder()
                .append("SELECT x FROM ").append(IncomingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE ").append("sourceSiteId").append('=').append(':').append(
                "sourceSiteId")
                .append(" ORDER BY ").append("id")
                .toString();
        final Query query = this.manager.createQuery(queryStr);
        query.setParameter("sourceSiteId", sourceSiteId);
        this.setQueryMaxResults(query, maxSize);

        return query.getResultList();
    }

    @Override
    public Map<String, Integer> findEventLogsCountBySourceSite() {
        final String queryStr = new StringBuilder()
                .append("SELECT x.").append("sourceSiteId").append(", COUNT(x)")
                .append(" FROM ").append(IncomingEventLogEntity.class.getSimpleName()).append(" x")
                .append(" GROUP BY x.").append("sourceSiteId")
                .toString();
        final Query query = this.manager.createQuery(queryStr);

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
