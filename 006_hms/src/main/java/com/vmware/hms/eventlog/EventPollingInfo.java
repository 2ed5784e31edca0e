/*
 * Remembers, per calling site UUID, the millisecond wall-clock time of its last event poll; string
 * IDs are parsed to UUID, and a site that never polled returns null.
 */
package com.vmware.hms.eventlog;

import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EventPollingInfo {

  private Map<UUID, Long> lastPollingTime = new ConcurrentHashMap<>();

  public void updateLastEventPollTime(String callingSiteUuid) {
    updateLastEventPollTime(UUID.fromString(callingSiteUuid));
  }

  public void updateLastEventPollTime(UUID callingSiteUuid) {
    lastPollingTime.put(callingSiteUuid, Calendar.getInstance().getTimeInMillis());
  }

  public Long getLastEventPollTime(UUID callingSiteUuid) {
    return lastPollingTime.get(callingSiteUuid);
  }
}
