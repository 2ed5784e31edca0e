/*
 * Serves event polls from the outgoing repository and records each caller's poll time. Pushed
 * entries are stored in the incoming repository; with an integrity check, entries at or below the
 * known maximum are skipped and a non-increasing sequence is rejected. The highest incoming number
 * per site is cached, loaded lazily from the repository on first request and raised after each
 * push.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.eventlog.repository.IncomingEventLogRepository;
import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EventLogServiceImpl implements EventLogService {

  private static final Logger logger = LoggerFactory.getLogger(EventLogServiceImpl.class);

  /**
   * ConcurrentHashMap cannot store null, so this value caches "no entries" and avoids re-querying
   * the repository each time.
   */
  private static final Long NULL_SEQUENCE_NUMBER = Long.MIN_VALUE;

  // Highest known incoming sequence number per site; NULL_SEQUENCE_NUMBER marks "none".
  protected ConcurrentMap<String, Long> siteMaxEventLogSequenceNumber = new ConcurrentHashMap<>();

  @Autowired
  private IncomingEventLogRepository incomingEventLogRepository;

  @Autowired
  private OutgoingEventLogRepository outgoingEventLogRepository;

  @Autowired
  private EventPollingInfo eventPollingInfo;

  @Transactional
  private void persistIncomingEventLogs(String sourceSiteId, IncomingEventLogEntity eventLogs[],
      boolean integrityCheck) {
    // Entries already known are a leading run because the sequence must strictly increase; known
    // maximum 5 and batch [4, 5, 6, 7] give startIndex 2, storing 6 and 7.
    int startIndex = 0;
    if (integrityCheck) {
      Long maxSequenceNumber = getMaxKnownEventLogSequenceNumber(sourceSiteId);
      // Starting at Long.MIN_VALUE lets any first entry except one numbered Long.MIN_VALUE pass.
      long prevSequenceNumber = Long.MIN_VALUE;
      for (IncomingEventLogEntity eventLog : eventLogs) {
        Long sn = eventLog.getSequenceNumber();
        if (prevSequenceNumber >= sn) {
          throw new RuntimeException("not strictly monotonically increasing event log sequence");
        }
        prevSequenceNumber = sn;
        if (maxSequenceNumber != null && maxSequenceNumber >= sn) {
          ++startIndex;
        }
      }
    }
    // Without the integrity check startIndex stays 0 and every entry is stored.
    for (int i = startIndex; i < eventLogs.length; ++i) {
      IncomingEventLogEntity eventLog = eventLogs[i];
      incomingEventLogRepository.create(eventLog);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(
          "persistIncomingEventLogs: " + (eventLogs.length - startIndex) + " persisted (ignored "
              + startIndex + ")");
    }
  }

  @Transactional(readOnly = true)
  protected Long fetchMaxKnownEventLogSequenceNumber(String siteUuid) {
    return incomingEventLogRepository.findMaxEventLogSequenceNumberBySite(siteUuid);
  }

  private void updateSiteMaxEventLogSequenceNumber(String siteId, long newSequenceNumber) {
    // Math::max keeps the cached value from ever going down, and replaces the NULL_SEQUENCE_NUMBER
    // sentinel with any real number.
    siteMaxEventLogSequenceNumber.merge(siteId, newSequenceNumber, Math::max);
  }

  @Override
  public void pushEvents(String siteUuid, IncomingEventLogEntity[] eventLogs, boolean integrityCheck) {
    persistIncomingEventLogs(siteUuid, eventLogs, integrityCheck);
    // Takes the last entry as the highest; only the integrity check verifies that order.
    if (eventLogs.length > 0) {
      updateSiteMaxEventLogSequenceNumber(siteUuid,
          eventLogs[eventLogs.length - 1].getSequenceNumber());
    }
  }

  @Override
  @Transactional(readOnly = true)
  public List<OutgoingEventLogEntity> pollEvents(String callingSiteUuid, String eventPartitionId,
      long startSequenceNumber, int maxSize, long timeout) {

    // Poll time is recorded before the query; the UUID string parse throws
    // IllegalArgumentException for malformed input.
    eventPollingInfo.updateLastEventPollTime(callingSiteUuid);
    logger.debug("pollEvents " + callingSiteUuid + "," + eventPartitionId + ","
        + startSequenceNumber + "," + maxSize);
    List<OutgoingEventLogEntity> outgoingEventLogs = outgoingEventLogRepository
        .findEventLogsBySite(callingSiteUuid, startSequenceNumber, maxSize);

    return outgoingEventLogs;
  }


  @Override
  public Long getMaxKnownEventLogSequenceNumber(String siteId) {
    // Only the first call per site queries the repository; later calls read the cache, which
    // pushEvents keeps raised.
    Long result = siteMaxEventLogSequenceNumber.computeIfAbsent(siteId, key -> {
      Long sequenceNumber = fetchMaxKnownEventLogSequenceNumber(siteId);
      return sequenceNumber == null
          ? NULL_SEQUENCE_NUMBER
          : sequenceNumber;
    });
    return NULL_SEQUENCE_NUMBER.equals(result)
        ? null
        : result;
  }
}
