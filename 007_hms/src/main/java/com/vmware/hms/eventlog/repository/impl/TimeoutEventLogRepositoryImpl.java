/*
 * Builds JPQL queries against TimeoutEventLogEntity through the inherited entity manager, each
 * capped at maxSize rows. Processing state is matched by its integer code, so every query binds
 * ProcessingState codes rather than enum values. The timeout and restart lookups share one helper,
 * and both accept the combined state, so an event waiting on both triggers appears in both lists.
 */
package com.vmware.hms.eventlog.repository.impl;

import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;
import com.vmware.hms.eventlog.timeout.ProcessingState;
import com.vmware.hms.eventlog.timeout.TimeoutEventLogEntity;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.List;

import javax.persistence.Query;

public class TimeoutEventLogRepositoryImpl extends
        EntityAdapter<TimeoutEventLogEntity> implements TimeoutEventLogRepository {

    public TimeoutEventLogRepositoryImpl() {
        super(TimeoutEventLogEntity.class);
    }

    @Override
    public List<TimeoutEventLogEntity> findTimeoutEventLogsByNextFireTime(int maxSize) {
        // Returns rows in every processing state, with the earliest next fire time first.
        String queryStr = new StringBuilder()
                .append("SELECT x")
                .append(" FROM ").append(TimeoutEventLogEntity.class.getSimpleName()).append(" x")
                .append(" ORDER BY x.").append("nextFireTime")
                .toString();
        Query query = manager.createQuery(queryStr);
        setQueryMaxResults(query, maxSize);
        @SuppressWarnings("unchecked")
        List<TimeoutEventLogEntity> result = (List<TimeoutEventLogEntity>)query.getResultList();
        return result;
    }

    @Override
    public List<TimeoutEventLogEntity> findUnprocessedTimeoutEventLogs(int maxSize) {
        return findTimeoutEventLogsByState(
                maxSize,
                ProcessingState.UNPROCESSED_TIMEOUT,
                ProcessingState.UNPROCESSED_TIMEOUT_AND_RESTART);
    }

    @Override
    public List<TimeoutEventLogEntity> findUnprocessedRestartEventLogs(int maxSize) {
        return findTimeoutEventLogsByState(
                maxSize,
                ProcessingState.UNPROCESSED_RESTART,
                ProcessingState.UNPROCESSED_TIMEOUT_AND_RESTART);
    }

    /**
     * Matches rows whose state equals either code and orders them by ascending next fire time.
     * Passing the same state twice narrows the match to that one state.
     */
    private List<TimeoutEventLogEntity> findTimeoutEventLogsByState(
            int maxSize,
            ProcessingState state1,
            ProcessingState state2) {
        String queryStr = new StringBuilder()
                .append("SELECT x")
                .append(" FROM ").append(TimeoutEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("processingState")
                .append(" in (:state1 ").append(", :state2").append(')')
                .append(" ORDER BY x.").append("nextFireTime")
                .toString();
        Query query = manager.createQuery(queryStr);
        // Codes are bound instead of enum constants because the query compares the state column
        // with an integer code.
        query.setParameter("state1", state1.getCode());
        query.setParameter("state2", state2.getCode());
        setQueryMaxResults(query, maxSize);
        @SuppressWarnings("unchecked")
        List<TimeoutEventLogEntity> result = (List<TimeoutEventLogEntity>)query.getResultList();
        return result;
    }

    @Override
    public void markAllPendingEventLogsAsUnprocessed() {
        // Sets each pending row back to its own initialState. For example, a row that started as
        // UNPROCESSED_RESTART and was left PENDING becomes UNPROCESSED_RESTART again, so the next
        // restart lookup picks it up.
        String queryStr = new StringBuilder()
                .append("UPDATE ").append(TimeoutEventLogEntity.class.getSimpleName()).append(" x")
                .append(" SET x.").append("processingState").append("=x.").append("initialState")
                .append(" WHERE x.").append("processingState").append("=:state")
                .toString();
        Query query = manager.createQuery(queryStr);
        query.setParameter("state", ProcessingState.PENDING.getCode());
        // As a JPA bulk update, this writes straight to the database, so entities already loaded
        // in the current persistence context keep their old state.
        query.executeUpdate();
    }

    @Override
    public List<TimeoutEventLogEntity> findEventLogsEligibleForCleanup(long maxTimestamp, int maxSize) {
        // Only PROCESSED and POISON rows qualify. The time bound is strict: with maxTimestamp
        // 1000, a row firing at 999 qualifies and one firing at 1000 does not. The newest rows
        // come first.
        String queryStr = new StringBuilder()
                .append("SELECT x")
                .append(" FROM ").append(TimeoutEventLogEntity.class.getSimpleName()).append(" x")
                .append(" WHERE x.").append("processingState").append(" in (:state1 , :state2)")
                .append(" AND x.").append("nextFireTime").append("<:maxTimestamp")
                .append(" ORDER BY x.").append("nextFireTime").append(" DESC")
                .toString();
        Query query = manager.createQuery(queryStr);
        query.setParameter("state1", ProcessingState.PROCESSED.getCode());
        query.setParameter("state2", ProcessingState.POISON.getCode());
        query.setParameter("maxTimestamp", maxTimestamp);
        setQueryMaxResults(query, maxSize);
        @SuppressWarnings("unchecked")
        List<TimeoutEventLogEntity> result = (List<TimeoutEventLogEntity>)query.getResultList();
        return result;
    }
}
