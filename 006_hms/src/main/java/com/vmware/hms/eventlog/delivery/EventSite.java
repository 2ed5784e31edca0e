/*
 * Pushes outgoing event logs from this site to one target site in sequence-number batches and
 * tracks how far the target has received them. pushEvents asks the target for its highest known
 * sequence number once and caches it, pages local logs from that number through the subclass's
 * findOutgoingEventLogs, and sends them through the remote AsyncEventLogService without waiting
 * for the reply. The reply arrives in PushEventsResponseHandler, which on success advances the
 * cached number to the last pushed event and wakes the AbstractEventPusher so the next batch
 * follows. Only one push per site is in flight at a time, and the volatile fields are shared
 * between the pushing thread and the reply callback.
 */
package com.vmware.hms.eventlog.delivery;

import com.vmware.hms.eventlog.AsyncEventLogService;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.eventlog.RemoteEventLogServiceFactory;
import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;
import com.vmware.jvsl.util.BlockingFuture;
import com.vmware.jvsl.util.FutureHandler;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Remote site of one way sync. It has logic of pushing events to it.
 */
@Configurable
public abstract class EventSite
{
    /**
     * Max time between back off checks. This is a safety net to ensure
     * nothing gets dropped on the floor.
     */
    private final static long LONGEST_CHECK_DELAY = 40 * 1000;
    protected final Logger LOG;
    @Autowired
    protected OutgoingEventLogRepository outgoingEventLogRepository;
    @Autowired
    protected RemoteEventLogServiceFactory remoteEventLogServiceFactory;
    /**
     * Woken after each successful push so the next batch is sent without waiting.
     */
    @Autowired
    private AbstractEventPusher abstractEventPusher;
    protected final String thisSiteUuid;
    protected final String targetSiteUUID;
    protected final String targetSiteEventPartitionId;
    /**
     * Reply handler of the push currently in flight; pushEvents starts no other push until it is
     * done.
     */
    private volatile FutureHandler<Void> futureHandler;
    /**
     * Wall-clock millis of the last repository query; together with hasWork it lets idle calls
     * skip the query for up to LONGEST_CHECK_DELAY.
     */
    private volatile long lastCheckTime;
    /**
     * True while the last query found events to send; it stays true after a failed push, so the
     * next call queries again.
     */
    private volatile boolean hasWork;

    /**
     * Highest sequence number the target reports having, null until fetched; a null answer from
     * the target is not kept, so it is fetched again on each call.
     */
    private volatile Long maxKnownEventLogSequenceNumber;

    public EventSite(Logger log, String thisSiteUuid, String targetSiteUUID, String targetSiteEventPartitionId) {
        lastCheckTime = 0;
        hasWork = false;
        LOG = log;
        this.thisSiteUuid = thisSiteUuid;
        this.targetSiteUUID = targetSiteUUID;
        this.targetSiteEventPartitionId = targetSiteEventPartitionId;
    }

    /**
     * The target site's UUID serves as its alias.
     */
    public String getSiteAlias() {
        return targetSiteUUID;
    }

    protected void updateMaxKnownEventLogSequenceNumber(Long newSequenceNumber) {
        maxKnownEventLogSequenceNumber = newSequenceNumber;
    }

    /**
     * Fetched from the target site when not yet known and cached afterwards.
     */
    protected Long getMaxKnownEventLogSequenceNumber() {
        if (maxKnownEventLogSequenceNumber != null) {
            return maxKnownEventLogSequenceNumber;
        }

        maxKnownEventLogSequenceNumber = getMaxKnownEventLogSequenceNumber(thisSiteUuid, targetSiteUUID, targetSiteEventPartitionId);
        return maxKnownEventLogSequenceNumber;
    }

    /**
     * Obtain the max known event log sequence number from the target site.
     */
    protected Long getMaxKnownEventLogSequenceNumber(String thisSiteUuid, String destinationSiteId, String eventPartitionId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("pushEventsTo" + this.toString() + ": getMaxKnownEventLogSequenceNumber...");
        }

        AsyncEventLogService eventLogService = remoteEventLogServiceFactory.getRemoteEventLogService(destinationSiteId);
        final FutureHandlerImpl<Long> fh = new FutureHandlerImpl<Long>();
        // The remote service completes fh asynchronously and fh.get() blocks this thread until it
        // does; a failure is rethrown as a RuntimeException, which propagates out of pushEvents.
        eventLogService.getMaxKnownEventLogSequenceNumber(thisSiteUuid, eventPartitionId, fh);
        try {
            return fh.get();
        } catch (Exception e) {
            throw new RuntimeException("Failed to obtain max known EventLog sequence number of site[" + destinationSiteId + "]", e);
        }
    }

    public boolean pushEvents(boolean forcePush, int maxEventLogsPageSize) {
        /*
         * Does not make sense to push while we have an ongoing push. We will
         * retry it after a while if we do not have a more recent update
         * afterwards.
         */
        FutureHandler<Void> fh = this.futureHandler;
        // Returning true tells the caller this site is still busy, so the in-flight batch is not
        // sent twice.
        if (fh != null && !fh.isDone()) {
            return true;
        }
        // The previous future is done, whether it succeeded or failed, and can be dropped.
        this.futureHandler = null;

        /*
         * Save an exhaustive query of the repository if nothing has changed.
         */
        if (!forcePush && !this.hasWork) {
            // Example: with hasWork false and the last query 15 s ago, 15,000 < 40,000, so the
            // query is skipped; after 40 s it runs anyway.
            if (System.currentTimeMillis() - this.lastCheckTime < LONGEST_CHECK_DELAY) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("pushEventsTo " + this.toString() + ": 0 - nothing to push");
                }
                return false;
            }
        }

        /*
         * Find the last successfully pushed or disjunction or gap.
         */
        OutgoingEventLogEntity[] events = null;
        boolean hasObsoleteSequence = false;

        final Long maxKnownEventLogSequenceNumber = getMaxKnownEventLogSequenceNumber();
        if (LOG.isDebugEnabled()) {
            LOG.debug("pushEventsTo" + this.toString() + ": getMaxKnownEventLogSequenceNumber=" + maxKnownEventLogSequenceNumber);
        }
        // With no known number, paging starts at 0.
        final long startSequenceNumber = maxKnownEventLogSequenceNumber != null ? maxKnownEventLogSequenceNumber : 0l;

        final List<OutgoingEventLogEntity> eventLogs = findOutgoingEventLogs(startSequenceNumber, maxEventLogsPageSize);
        // The timestamp is taken after the query, so the check window counts from the last
        // repository read.
        this.lastCheckTime = System.currentTimeMillis();

        if (eventLogs.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsTo" + this.toString() + ": 0 - nothing to push");
            }
            this.hasWork = false;
        } else {
            final OutgoingEventLogEntity firstEventLog = eventLogs.get(0);
            // The page starts at the target's last known event when that event is still present
            // locally; equals is false when the known number is null. Example: known 10 and page
            // [10, 11, 12] sends [11, 12], while page [10] alone means the target is up to date.
            if (firstEventLog.getSequenceNumber().equals(maxKnownEventLogSequenceNumber)) {
                /*
                 * The target site is up to date.
                 */
                final int size = (eventLogs.size() - 1);
                if (size == 0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("pushEventsTo" + this.toString() + ": 0 - target site is up to date");
                    }
                    this.hasWork = false;
                } else {
                    /*
                     * The first one was replayed for some reason.
                     */
                    events = new OutgoingEventLogEntity[size];
                    for (int i = 0; i < size; i++) {
                        events[i] = eventLogs.get(i + 1);
                    }
                }
            } else {
                /*
                 * We found a gap, either in queue or disjunction.
                 */
                hasObsoleteSequence = (maxKnownEventLogSequenceNumber != null);
                events = eventLogs.toArray(new OutgoingEventLogEntity[eventLogs.size()]);
            }
        }

        /*
         * Push the eventlog
         */

        if (events != null) {
            // hasWork stays true until a later query finds nothing new, so the next call queries
            // again instead of waiting out the check delay.
            this.hasWork = true;

            // Create the future and register a handler
            final PushEventsResponseHandler handler = new PushEventsResponseHandler(events);
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsTo" + this.toString() + ": start:" + events[0].getSequenceNumber() + ", count:" + events.length + ", request#"
                        + handler.hashCode() + " ...");
            }

            AsyncEventLogService remoteEventLogService = remoteEventLogServiceFactory.getRemoteEventLogService(this.targetSiteUUID);
            remoteEventLogService.pushEvents(this.thisSiteUuid, this.targetSiteEventPartitionId, events, hasObsoleteSequence, handler);

            try {
                // A zero-timeout get only surfaces a reply or failure that already arrived;
                // failures are logged here and not rethrown.
                handler.get(0, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException e) {
                LOG.error(e.getMessage(), e);
            } catch (TimeoutException e) {
                // This is expected, we don't block on purpose here
            }

            /*
             * Do not wait for the response so that all other sites are served
             * immediately.
             */

            this.futureHandler = handler;

            // True means a batch was sent; false means nothing needed pushing.
            return true;
        }
        return false;
    }

    /**
     * A BlockingFuture that can be passed as a FutureHandler callback, so a caller can wait for an
     * async reply with get().
     */
    protected static class FutureHandlerImpl<T> extends BlockingFuture<T> implements FutureHandler<T>
    {        

        public FutureHandlerImpl() {
            super();
        }
    }

    /**
     * Callback for one pushed batch; it keeps the batch so that on completion it knows the last
     * sequence number sent.
     */
    private class PushEventsResponseHandler extends BlockingFuture<Void> implements FutureHandler<Void>
    {        

        private final OutgoingEventLogEntity[] events;

        public PushEventsResponseHandler(OutgoingEventLogEntity[] events) {
            super();
            this.events = events;
        }

        @Override
        public void setException(Exception fault) {
            // A failure only records the exception and logs it; the cached number is unchanged, so
            // the same events are sent again on a later push.
            super.setException(fault);
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsTo" + this.toString() + ": start:" + this.events[0].getSequenceNumber() + ", count:" + this.events.length
                        + ", request#" + this.hashCode() + " ...push FAILED", fault);
            }
        }

        @Override
        public void set(Void ret) {
            super.set(ret);
            recordSuccessfulPush(this.events);
        }

        @Override
        public void set() {
            super.set();
            recordSuccessfulPush(this.events);
        }

        private void recordSuccessfulPush(OutgoingEventLogEntity[] events) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("pushEventsTo" + this.toString() + ": start:" + events[0].getSequenceNumber() + ", count:" + events.length + ", request#"
                        + this.hashCode() + " ...push OK");
            }
            // Advancing the cache makes the next pushEvents page start at the last event sent;
            // e.g. after sending [11, 12] the next page begins at 12 and skips it as already
            // received.
            EventSite.this.updateMaxKnownEventLogSequenceNumber(events[events.length - 1].getSequenceNumber());

            /*
             * TODO: do we want to introduce spacing in time between batches?
             */
            EventSite.this.abstractEventPusher.wakeUp();
        }
    }

    /*
     * override for each type of eventlog entity
     */
    protected abstract List<OutgoingEventLogEntity> findOutgoingEventLogs(long startSequenceNumber, int maxPageSize);

}
