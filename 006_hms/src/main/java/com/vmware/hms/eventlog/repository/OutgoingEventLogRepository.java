/*
 * Declares the persistence queries for outgoing event logs on top of the generic Repository: logs
 * still lacking a sequence number, the highest assigned number, sequence-ordered pages per
 * partition, part entities by parent id, and counts per destination site.
 */
package com.vmware.hms.eventlog.repository;

import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.eventlog.OutgoingEventLogPartEntity;
import com.vmware.jvsl.persistence.Repository;

import java.util.List;
import java.util.Map;

public interface OutgoingEventLogRepository extends Repository<OutgoingEventLogEntity> {

	public List<OutgoingEventLogEntity> findTopEventLogsWithoutSequenceNumber(int numberOfTop);

	public Long findMaxEventLogSequenceNumber(boolean unwind);

	/**
	 * Takes the same paging inputs that EventSite.findOutgoingEventLogs receives: a partition id,
	 * a starting sequence number and a page size.
	 */
	public List<OutgoingEventLogEntity> findEventLogsBySite(String eventPartitionId, long startSequenceNumber,
			int maxEventLogsPageSize);

	public List<OutgoingEventLogEntity> findAll();

    public void persist(OutgoingEventLogPartEntity entity);
    
    public List<OutgoingEventLogPartEntity> findOutgoingEventLogParts(String eventLogId);

    public int removeOutgoingEventLogPartsByParentId(String parentEventLogId);

    public Map<String, Integer> findEventLogsCountByDestinationSite();
}
