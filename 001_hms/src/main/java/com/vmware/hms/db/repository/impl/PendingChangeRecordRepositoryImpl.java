/*
 * Reads and prunes PendingChangeRecordEntity rows, always in ascending id order. One read returns
 * unprocessed records and another returns records stamped at or after a given time, whether
 * processed or not. deleteBefore removes only processed records below an id, so unprocessed
 * records stay in the table until they are marked processed. Both reads cap their size through
 * setQueryMaxResults, and on no match they return Collections.emptyList(), an immutable list,
 * rather than the query's own result.
 */
package com.vmware.hms.db.repository.impl;

import com.vmware.hms.db.entities.PendingChangeRecordEntity;
import com.vmware.hms.db.repository.PendingChangeRecordRepository;
import com.vmware.jvsl.persistence.DatabaseService;
import com.vmware.jvsl.persistence.entities.EntityAdapter;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.persistence.Query;

public class PendingChangeRecordRepositoryImpl extends EntityAdapter<PendingChangeRecordEntity>
                                                          implements PendingChangeRecordRepository {

    public PendingChangeRecordRepositoryImpl() {
        super(PendingChangeRecordEntity.class);
    }

    /**
     * Passes the given DatabaseService on to EntityAdapter together with the entity class.
     */
    public PendingChangeRecordRepositoryImpl(DatabaseService dbService) {
        super(PendingChangeRecordEntity.class, dbService);
    }

    @Override
    public List<PendingChangeRecordEntity> getPendingChangeRecords(int maxRecords) {
        // Selects records with processed false, oldest id first, so a batch holds the lowest
        // unprocessed ids.
        final String selectStatement = new StringBuilder()
                .append("SELECT obj FROM ")
                .append(this.type.getCanonicalName())
                .append(" obj")
                .append(" WHERE obj.processed = :processed ORDER BY obj.id ASC")
                .toString();
        final Query query = this.manager.createQuery(selectStatement);
        query.setParameter("processed", Boolean.FALSE);
        setQueryMaxResults(query, maxRecords);

        @SuppressWarnings("unchecked")
        List<PendingChangeRecordEntity> result = query.getResultList();
        // An empty result becomes the shared immutable empty list, so callers must not add to what
        // they get back.
        if (result.size() < 1) {
            return Collections.emptyList();
        }
        return result;
    }

    @Override
    public List<PendingChangeRecordEntity> getPendingChangeRecordsSince(final Calendar timeStamp, int maxRecords) {
        // The timestamp bound is inclusive, and processed records are not filtered out here.
        final String selectStatement = new StringBuilder()
                .append("SELECT obj FROM ")
                .append(this.type.getCanonicalName())
                .append(" obj")
                .append(" WHERE obj.timeStamp >= :timeStamp")
                .append(" ORDER BY obj.id ASC")
                .toString();
       final Query query = this.manager.createQuery(selectStatement);
       query.setParameter("timeStamp", timeStamp);
       setQueryMaxResults(query, maxRecords);
       
       List<PendingChangeRecordEntity> result = query.getResultList();
       if (result.size() < 1) {
         return Collections.emptyList();
       }
       return result;
    }

    /**
     * Deletes only processed records whose id is strictly below previousId. For example,
     * previousId 10 removes processed ids 1 through 9, while id 10 and an unprocessed id 5 remain.
     */
    @Override
    public void deleteBefore(final long previousId) {
        //
        // Please note: the handler should never delete records, which
        // are not processed.
        //
        final String deleteStatement = new StringBuilder()
                .append("DELETE FROM ")
                .append(this.type.getCanonicalName())
                .append(" obj WHERE ")
                .append("obj.id < :previousId AND obj.processed = true")
                .toString();
        final Query deleteQuery = this.manager.createQuery(deleteStatement);
        deleteQuery.setParameter("previousId", previousId);
        deleteQuery.executeUpdate();
    }
}
