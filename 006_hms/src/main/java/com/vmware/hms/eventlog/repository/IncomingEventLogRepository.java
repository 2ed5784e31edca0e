/*
 * Declares the persistence queries for incoming event logs on top of the generic Repository: the
 * highest sequence number received per source site, batches of unprocessed logs, part entities
 * looked up and removed by their parent log's id, and per-site counts and oldest entries.
 */
package com.vmware.hms.eventlog.repository;

import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.IncomingEventLogPartEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;
import java.util.Map;

public interface IncomingEventLogRepository extends Repository<IncomingEventLogEntity> {

    public Long findMaxEventLogSequenceNumberBySite(String sourceSiteId);

    public List<IncomingEventLogEntity> findTopUnprocessedEventLogs(int numberOfTop);
    
    void markAllPendingEventLogsAsUnprocessed();
    
    public List<IncomingEventLogPartEntity> findIncomingEventLogParts(String eventLogId);

    public void persist(IncomingEventLogPartEntity entity);

    public int removeIncomingEventLogPartsByParentId(String parentEventLogId);

    public Map<String, Integer> findEventLogsCountBySourceSite();

    List<IncomingEventLogEntity> findOldestEventLogsBySourceSite(String sourceSite, int count);
}
