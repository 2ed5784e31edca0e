/*
 * Exchanges event log entries asynchronously: each method delivers its result through the
 * FutureHandler it is given instead of returning it, pollEvents with a list of
 * IncomingEventLogEntity, pushEvents with Void after sending OutgoingEventLogEntity values, and
 * getMaxKnownEventLogSequenceNumber with a Long.
 */
package com.vmware.hms.eventlog;

import com.vmware.jvsl.util.FutureHandler;

import java.util.List;

public interface AsyncEventLogService {

    public void pollEvents(String originSiteId, String destinationSiteId,
                           long lastProcessedMessageId, int maxEvents, long timeOutMs,
                           boolean longPoll, FutureHandler<List<IncomingEventLogEntity>> handler);

    public void pushEvents(String originSiteId, String sourceType,
                           OutgoingEventLogEntity[] events, boolean longPoll,
                           FutureHandler<Void> handler);

    public void getMaxKnownEventLogSequenceNumber(String originSiteId,
                                                  String destinationSiteId,
                                                  FutureHandler<Long> handler);
}
