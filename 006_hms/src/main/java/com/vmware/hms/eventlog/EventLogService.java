package com.vmware.hms.eventlog;

import java.util.List;

/**
 * Exchanges event logs between sites: polling outgoing entries, accepting pushed incoming ones,
 * reporting the highest incoming number per site.
 */
public interface EventLogService {

  List<OutgoingEventLogEntity> pollEvents(String callingSiteUuid, String eventPartitionId,
      long startSequenceNumber, int maxSize, long timeout);

  void pushEvents(String fromSite, IncomingEventLogEntity eventLogs[], boolean continuous);

  Long getMaxKnownEventLogSequenceNumber(String partnerSiteUuidString);
}
