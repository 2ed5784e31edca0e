/*
 * Serves event log exchange between sites: remote sites poll this site's outgoing events, push
 * their own events in, and ask for the highest sequence number already stored for them. pollEvents
 * normalises the requested start number (exclusive or inclusive, negative, or older than the
 * site's recorded initial outgoing sequence), reads from EventLogService, and maps entities to
 * EventLog results. The per-site initial sequence numbers live in a cached map that is reloaded
 * from the HMS server table whenever a site is missing from it. Results and failures go back
 * through the supplied Future rather than as return values.
 */
package com.vmware.hms.vmomifacade;

import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.eventlog.EventLogService;
import com.vmware.hms.eventlog.IncomingEventLogEntity;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.vmomifacade.adapters.EventLogManagerBase;
import com.vmware.vim.binding.hms.EventLogManager;
import com.vmware.vim.vmomi.core.Future;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EventLogManagerImpl extends EventLogManagerBase implements EventLogManager {

    private static Logger logger = LoggerFactory.getLogger(EventLogManagerImpl.class.getName());

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private HmsServerRepository hmsServerRepository;

    /**
     * Map that holds the InitialOutgoingEventLogSequenceNumber for every site UUID.
     */
    private Map<String, Long> siteOutgoingEventLogSequenceStart = new HashMap();

    /**
     * Method that refreshes the {@link #siteOutgoingEventLogSequenceStart} map by requesting it from the
     * DB
     */
    @Transactional(readOnly = true)
       private void refreshOutgoingEventLogSequencesStart() {
        List<HmsServerEntity> hmsServers = hmsServerRepository.list();

        // Construct an HashMap of the DB data
        // The code will obtain a reference to this HashMap and save some CPU cycles while getting a new reference to
        // the updated map
        Map<String, Long> newSequenceStarts = new HashMap<>();

        for (HmsServerEntity peer : hmsServers) {
           newSequenceStarts.put(peer.getUuid().toString(), peer.getInitialOutgoingEventLogSequenceNumber());
        }

        logger.debug("refreshOutgoingEventLogSequencesStart: " + newSequenceStarts);

        // The whole map reference is swapped rather than the old map being changed, so a reader
        // holding the previous map never sees it half filled.
        siteOutgoingEventLogSequenceStart = newSequenceStarts;
       }

    /**
     * Method that returns the {@link HmsServerEntity#getInitialOutgoingEventLogSequenceNumber} for the requested site
     * UUID
     *
     * @param siteUuid that holdes the remote site UUID
     * @return initial OutgoingEventLogSequenceNumber for the requeste site UUID
     */
    private long getOutgoingEventLogSequencesStart(String siteUuid) {
       Long result = siteOutgoingEventLogSequenceStart.get(siteUuid);
       // In case the site is not found re-read the DB
       if (result == null) {
          // Every lookup for a site that is not cached reloads all servers from the database.
          refreshOutgoingEventLogSequencesStart();
          result = siteOutgoingEventLogSequenceStart.get(siteUuid);
       }
       // A site that is still unknown after the reload gets 0, meaning no lower limit applies.
       return result != null ? result : 0;
    }

    /**
     * @param callingSiteUuid         that holdes the remote site UUID,
     * @param startSequenceNumber     that holdes an incoming startSequenceNumber
     * @return startSequenceNumber      that holdes the initialOutgoingEventLogSequence set for the provided site UUID
     * or if the given sequenceNumber is higher, it gets the given startSequenceNumber
     */
    private long ensureStartEventLogSequenceNumberNotBehindInitial(String callingSiteUuid,
                                                                   long startSequenceNumber) {
       long initial = getOutgoingEventLogSequencesStart(callingSiteUuid);
       // For example, an initial value of 100 and a requested start of 40 moves the start to 100;
       // a requested start of 150 is returned unchanged.
       if (initial > startSequenceNumber) {
          logger.debug("StartEventLogSequenceNumber[" + callingSiteUuid + "] altered: from " + startSequenceNumber + " to " + initial);
          startSequenceNumber = initial;
       }
       return startSequenceNumber;
    }

    @Override
    public void pollEvents(String callingSiteUuid, String eventPartitionId, long startSequenceNumber, int maxSize,
                           long timeout, boolean obsoleteSequenceCheck, Future<EventLog[]> future) {
       // The original values are kept only so the debug line can show what the caller asked for.
       long originalStartSequenceNumber = startSequenceNumber;
       boolean originalObsoleteSequenceCheck = obsoleteSequenceCheck;
        // The caller can ask to use startSequenceNumber as next or as last read sequence
        // number. Therefore we act accordingly.
        // obsoleteSequenceCheck == false means that the incoming startSequenceNumber is exclusive (already seen)
        // obsoleteSequenceCheck == true means that the incoming startSequenceNumber of the next sequence needed
        if (!obsoleteSequenceCheck) {
            // Converts the already-seen number into the next one to read; for example, -1 (nothing
            // seen yet) becomes 0, the first outgoing number, and -5 becomes -4 and is then
            // clamped to 0.
            startSequenceNumber++;
            // handle the case where we try to query the DB with startSequenceNumber,
            // we want to poll the first sent eventLog
            // which is pushed with sequence number=0
            // therefore the real sequence number is equals to -1
            // The outgoingEventlog will start at 0
            if (startSequenceNumber < 0) {
                startSequenceNumber = 0;
            }
        }

        // In case the site has reset the start sequence number to be far behind what was pushed on
        // us, send him the earliest available from the initialOutgoingEventLogSequence, that is stored
        // in the DB
        if (startSequenceNumber < 0) {
            // Only an inclusive request can still be negative here; a start of -3 becomes 0 and
            // the check is dropped, because the caller's number can no longer be matched against
            // the first returned event.
            obsoleteSequenceCheck = false;
            startSequenceNumber = 0;
        }

        // If the start was raised to the site's initial sequence, the caller's number has no
        // stored event to verify against, so the obsolete check is switched off as well.
        long tempSequenceNumber = startSequenceNumber;
        startSequenceNumber = ensureStartEventLogSequenceNumberNotBehindInitial(callingSiteUuid, startSequenceNumber);
        if (tempSequenceNumber != startSequenceNumber) {
            obsoleteSequenceCheck = false;
        }

        if (logger.isDebugEnabled()) {
           logger.debug("pollEvents(callingSiteUuid:" + callingSiteUuid + "; eventPartitionId:" + eventPartitionId
           + "; startSequenceNumber:" + startSequenceNumber + "(was " + originalStartSequenceNumber + ")" + "; obsoleteSequenceCheck:" + obsoleteSequenceCheck + "(was " + originalObsoleteSequenceCheck + "))");
        }

        // The start number passed here is always at least 0 and at least the site's initial
        // sequence.
        List<OutgoingEventLogEntity> outgoingEventLogs = eventLogService.pollEvents(callingSiteUuid, eventPartitionId,
            startSequenceNumber, maxSize, timeout);

        int size = outgoingEventLogs.size();
        int resultSize = size;
        int indexCorrection = 0;

        // An empty read is returned as an empty array before any obsolete check, so no fault is
        // raised when nothing is available.
        if (size == 0) {
            future.set(new EventLog[0]);
            return;
        }

        // With the check on, the first event must be the one the caller already has: for a start
        // of 7 the read must begin at 7, and that event is dropped so the caller receives 8
        // onwards.
        if (obsoleteSequenceCheck) {
            indexCorrection = 1;
            --resultSize;

            OutgoingEventLogEntity firstEventLog = outgoingEventLogs.get(0);
            if (firstEventLog.getSequenceNumber().longValue() != startSequenceNumber) {
                // Raised directly rather than through the future; it carries the sequence number
                // of the first event actually found.
                throw new com.vmware.vim.binding.hms.fault.ObsoleteSequenceFault(null, firstEventLog.getSequenceNumber());
            }
        }

        // With the check on and only one event read, resultSize is 0 and an empty array is
        // returned after the check passes.
        EventLog[] result = new EventLog[resultSize];

        for (int i = 0; i < resultSize; ++i) {
            OutgoingEventLogEntity outgoingEventLog = outgoingEventLogs.get(i + indexCorrection);
            EventLog eventLog = new EventLog();
            eventLog.setEventBlob(outgoingEventLog.getEvent());
            eventLog.setSequenceNumber(outgoingEventLog.getSequenceNumber());
            eventLog.setTimestamp(outgoingEventLog.getTimestamp());
            eventLog.setSourceId(outgoingEventLog.getSourceId());
            eventLog.setSourceType(outgoingEventLog.getSourceType());
            eventLog.setSourceVersion(outgoingEventLog.getSourceVersion());
            result[i] = eventLog;
        }

        future.set(result);
    }

    @Override
    public void pushEvents(String callingSiteUuid, String eventPartitionId, EventLog[] events,
            boolean obsoleteSequenceDetected, Future<Void> future) {
        if (obsoleteSequenceDetected) {
            // Log entire stack trace
            logger.error("ObsoleteSequence detected for site [" + callingSiteUuid + "]", new Exception());
        }

        // A null events array is treated like an empty one and completes the future without
        // storing anything.
        int size = events != null ? events.length : 0;

        if (logger.isDebugEnabled()) {
           logger.debug("pushEvents(callingSiteUuid:" + callingSiteUuid + "; startSequenceNumber:" + (size > 0 ? events[0].getSequenceNumber() : 0) + ")");
        }

        if (size == 0) {
            future.set();
            return;
        }

        IncomingEventLogEntity[] eventLogs = new IncomingEventLogEntity[size];

        for (int i = 0; i < eventLogs.length; i++) {
            EventLog event = events[i];

            // The calling site's UUID is stored with each incoming entity, tying the pushed events
            // to their source site.
            IncomingEventLogEntity eventLog = new IncomingEventLogEntity(event.getSourceId(), event.getSourceVersion(),
                    callingSiteUuid, event.getSourceType(), event.getSequenceNumber(), event.getTimestamp(),
                        event.getEventBlob());
            eventLogs[i] = eventLog;
        }

        // A storage failure is passed to the caller through the future instead of being thrown
        // from this method.
        try {
            eventLogService.pushEvents(callingSiteUuid, eventLogs, true);
            future.set();
        } catch (Exception e) {
            future.setException(e);
        }
    }

	@Override
	public void getMaxKnownEventLogSequenceNumber(String callingSiteUuid,
			String eventPartitionId, Future<Long> future) {
			
		// The value from the service is handed to the future unchanged, including a null.
		Long maxSequenceNumber = eventLogService.getMaxKnownEventLogSequenceNumber(callingSiteUuid);
		
		future.set(maxSequenceNumber);
		
	}
}
