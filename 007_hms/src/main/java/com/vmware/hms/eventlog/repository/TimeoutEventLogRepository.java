/*
 * Queries over persisted timeout event logs. They return pages ordered by next fire time, pages
 * still awaiting timeout or restart delivery, and rows ready for cleanup, and they bulk-reset rows
 * left pending.
 */
package com.vmware.hms.eventlog.repository;

import com.vmware.hms.eventlog.timeout.TimeoutEventLogEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;

public interface TimeoutEventLogRepository extends Repository<TimeoutEventLogEntity> {

    List<TimeoutEventLogEntity> findTimeoutEventLogsByNextFireTime(int maxSize);

    List<TimeoutEventLogEntity> findUnprocessedTimeoutEventLogs(int maxSize);

    void markAllPendingEventLogsAsUnprocessed();

    List<TimeoutEventLogEntity> findUnprocessedRestartEventLogs(int maxSize);

    List<TimeoutEventLogEntity> findEventLogsEligibleForCleanup(long maxTimestamp, int maxSize);
}
