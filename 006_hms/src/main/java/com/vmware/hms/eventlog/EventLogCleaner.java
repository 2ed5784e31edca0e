/*
 * Periodically prunes stored incoming and outgoing event logs, site by site, once start() hands
 * this Runnable to the scheduler. Each pass computes one age cutoff, then for every destination
 * site and then every source site reported by the repositories it deletes entries and their parts
 * in pages of up to pageSize. A site stops when an entry is young enough to keep under the count
 * limit, the site's budget is used up, or a page deletes nothing. Each budget is one less than the
 * site's reported count. Incoming pruning also halts at the first unprocessed or pending entry,
 * signalled through the shared proceedIncomingEventLogsCleanup flag.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.eventlog.repository.IncomingEventLogRepository;
import com.vmware.hms.eventlog.repository.OutgoingEventLogRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EventLogCleaner implements Runnable {

	protected static final Logger logger = LoggerFactory.getLogger(EventLogCleaner.class);

	private final ScheduledExecutorService scheduler;
	private final int fixedDelayInterval;
	
	private volatile boolean running = false;

	private ScheduledFuture<?> scheduledFuture;

	private static final int DEFAULT_PAGE_SIZE = 500; 
	
	@Autowired
	private OutgoingEventLogRepository outgoingEventLogRepository; 

	@Autowired
	private IncomingEventLogRepository incomingEventLogRepository; 

	private int pageSize = DEFAULT_PAGE_SIZE; 

	private final long maxEventLogAge;
	/**
	 * Compared against the remaining deletion budget, not the stored count: while the budget is at
	 * or above this value, entries are deleted regardless of age.
	 */
	private final long maxIncomingEventLogsCount;
	private final long maxOutgoingEventLogsCount;
	/**
	 * Reset to true at the start of each source site and cleared inside a page pass to end that
	 * site's loop early.
	 */
	private boolean proceedIncomingEventLogsCleanup = true; // flag to stop the incoming cleanup loop

	public EventLogCleaner(ScheduledExecutorService scheduler,
						int fixedDelayInterval,
						long maxEventLogAge,
						long maxIncomingEventLogsCount,
						long maxOutgoingEventLogsCount) {
		 
		this.scheduler = scheduler;
		this.fixedDelayInterval = fixedDelayInterval;
		
		this.maxEventLogAge = maxEventLogAge;
		this.maxIncomingEventLogsCount = maxIncomingEventLogsCount;
		this.maxOutgoingEventLogsCount = maxOutgoingEventLogsCount;

		logger.debug("fixedDelayInterval=" + fixedDelayInterval + " sec" +
				"; maxEventLogAge=" + maxEventLogAge + " sec" +
				"; maxIncomingEventLogsCount=" + maxIncomingEventLogsCount + 
				"; maxOutgoingEventLogsCount=" + maxOutgoingEventLogsCount);
	}

	public void start() {
		running = true;
		// Initial delay 0 runs the first pass at once; fixedDelayInterval seconds then pass
		// between the end of one run and the start of the next, so runs never overlap.
		scheduledFuture = scheduler.scheduleWithFixedDelay(this, 0, fixedDelayInterval, TimeUnit.SECONDS);
	}

	public void stop() {
		running = false;
		// True means that scheduler may attempt to interrupt it while running
		scheduledFuture.cancel(false);
	}

    protected void doWork() {
    	   	
       	// time based cleanup:
    	// delete per site outgoing/incoming items until age limit is reached.
    	long maxTimestamp = System.currentTimeMillis() - maxEventLogAge*1000;
    	// The cutoff is in milliseconds and shared by both directions; e.g. maxEventLogAge 3600
    	// treats anything stamped over an hour before this pass as old.
    	cleanupOutgoingEventLog(maxTimestamp);
    	cleanupIncomingEventLog(maxTimestamp);
    }

    @Transactional
    private int doCleanupIncomingEventLogsBySourceSite(final String sourceSiteId,
    												   final long maxTimestamp,
    												   final int maxEventLogsToClean,
    												   final String logMsg) {
    	// The caller calls this again instead of advancing an offset, so the next page differs
    	// only because the rows of this one were removed.
    	List<IncomingEventLogEntity> incomingEventLogEntities = incomingEventLogRepository
    																.findOldestEventLogsBySourceSite(sourceSiteId, pageSize);
    	int size = incomingEventLogEntities.size();
    	// Clamps to the remaining budget so a page never deletes past it; a budget of 0 gives 0
    	// and ends the caller's loop.
    	int chunkSize = size > maxEventLogsToClean ? maxEventLogsToClean : size;
		for (int eventLogCount = 0; eventLogCount < chunkSize; ++eventLogCount) {
			IncomingEventLogEntity eventLog = incomingEventLogEntities.get(eventLogCount);
			// Example: 1200 stored, limit 1000 gives budget 1199; entries go regardless of age until
			// the remaining budget drops below 1000 after 200 deletions, and from then on the first
			// entry not past the cutoff stops the site.
			if (eventLog.getTimestamp() >= maxTimestamp && maxEventLogsToClean - eventLogCount < maxIncomingEventLogsCount) {
				proceedIncomingEventLogsCleanup = false; // neither age nor count limit exceeded, stop
				// The index equals the number deleted so far in this page.
				return eventLogCount;
			}
			// Unprocessed or pending entries end the site even when old, so nothing after them is
			// removed.
			switch (eventLog.getProcessingState()) {
			case UNPROCESSED:
			case PENDING:
				proceedIncomingEventLogsCleanup = false; // found unprocessed or pending event log, stop
				logger.debug(logMsg + "found " + eventLog.getProcessingState() + " event log " + eventLog.getId());
				return eventLogCount; 
			default:
				// Parts are removed separately by the parent's secondary id, only when partsCount
				// shows there are any.
				incomingEventLogRepository.remove(eventLog);
				int partsCount = eventLog.getPartsCount(); 
				if (partsCount != 0) {
					incomingEventLogRepository.removeIncomingEventLogPartsByParentId(eventLog.getSecondaryId());
				}
			}
		}

    	// A full chunk makes the caller fetch another page.
    	return chunkSize;
    }

    @Transactional
    private int doCleanupOutgoingEventLogsByDestinationSite(String destinationSiteId, long maxTimestamp, int maxEventLogsToClean) {
    	// Outgoing pages have no processing-state check, so only age and budget decide what is
    	// removed.
    	List<OutgoingEventLogEntity> outgoingEventLogEntities = outgoingEventLogRepository
    																.findEventLogsBySite(destinationSiteId, 0L, pageSize);
    	int size = outgoingEventLogEntities.size();
    	int chunkSize = size > maxEventLogsToClean ? maxEventLogsToClean : size;
		for (int eventLogCount = 0; eventLogCount < chunkSize; ++eventLogCount) {
			OutgoingEventLogEntity eventLog = outgoingEventLogEntities.get(eventLogCount);
			if (eventLog.getTimestamp() >= maxTimestamp && maxEventLogsToClean - eventLogCount < maxOutgoingEventLogsCount) {
				return eventLogCount;
			}
			outgoingEventLogRepository.remove(eventLog);
			int partsCount = eventLog.getPartsCount(); 
			if (partsCount != 0) {
				outgoingEventLogRepository.removeOutgoingEventLogPartsByParentId(eventLog.getSecondaryId());
			}
		}

    	return chunkSize;
    }

    @Transactional(readOnly = true) 
    private Map<String, Integer> findAllSourceSites() {
    	return incomingEventLogRepository.findEventLogsCountBySourceSite();
    }

    @Transactional(readOnly = true) 
    private Map<String, Integer> findAllDestinationSites() {
    	return outgoingEventLogRepository.findEventLogsCountByDestinationSite();
    }

    private int cleanupIncomingEventLogsBySourceSite(String sourceSiteId, long maxTimestamp, int maxEventLogsToClean, String logMsg) {
		proceedIncomingEventLogsCleanup = true;
    	int totalCleaned = 0;
    	int size = 0;
    	int dumpInfoSteps = 10;
    	int step = dumpInfoSteps;
    	do {
    		// The budget shrinks by what is already cleaned; the loop ends when a page deletes
    		// nothing or the flag was cleared.
    		size = doCleanupIncomingEventLogsBySourceSite(sourceSiteId, maxTimestamp, maxEventLogsToClean - totalCleaned, logMsg);
    		totalCleaned += size;
    		// step counts down from 10 before firing, so progress is logged on the 11th page and
    		// every 10th page after.
    		if (step-- <= 0) {
    			logger.debug(logMsg + "IN-PROGRESS (" + totalCleaned + " cleaned)");
    			step += dumpInfoSteps;
    		}
    	} while (size > 0 && proceedIncomingEventLogsCleanup);
    	
    	return totalCleaned;
    }

    private int cleanupOutgoingEventLogsByDestinationSite(String destinationSiteId, long maxTimestamp, int maxEventLogsToClean, String logMsg) {
    	int totalCleaned = 0;
    	int size = 0;
    	int dumpInfoSteps = 10;
    	int step = dumpInfoSteps;
    	do {
    		size = doCleanupOutgoingEventLogsByDestinationSite(destinationSiteId, maxTimestamp, maxEventLogsToClean - totalCleaned);
    		totalCleaned += size;
    		if (step-- <= 0) {
    			logger.debug(logMsg + "IN-PROGRESS (" + totalCleaned + " cleaned)");
    			step += dumpInfoSteps;
    		}
    	} while (size > 0);
    	
    	return totalCleaned;
    }

    private void cleanupIncomingEventLog(long maxTimestamp) {
    	// cleanup per entry 
    	Map<String, Integer> sourceSites = findAllSourceSites();

    	for (Map.Entry<String, Integer> entry: sourceSites.entrySet()) {
        	String sourceSiteId = entry.getKey(); 
        	int eventLogsCount = entry.getValue();
        	int maxEventLogsToClean = eventLogsCount - 1; // keep at least the newest event log
        	String logMsg = "cleanup up to " + maxEventLogsToClean + " IncomingEventLogs for source site [" + sourceSiteId + "]...";
        	logger.info(logMsg);
    		// Each site starts with a fresh budget and flag, so one site stopping does not affect
    		// the next.
    		int cleaned = cleanupIncomingEventLogsBySourceSite(sourceSiteId, maxTimestamp, maxEventLogsToClean, logMsg);
			logger.info(logMsg + "OK (" + cleaned + " cleaned)");
    	}
    }
    
    private void cleanupOutgoingEventLog(long maxTimestamp) {
    	// cleanup per entry 
    	Map<String, Integer> destinationSites = findAllDestinationSites();

    	for (Map.Entry<String, Integer> entry: destinationSites.entrySet()) {
        	String destinationSiteId = entry.getKey(); 
        	int eventLogsCount = entry.getValue();
        	int maxEventLogsToClean = eventLogsCount - 1; // keep at least the newest event log
        	String logMsg = "cleanup up to " + maxEventLogsToClean + " OutgoingEventLogs for destination " + 
        			"site [" + destinationSiteId + "]...";

        	logger.info(logMsg);
    		int cleaned = cleanupOutgoingEventLogsByDestinationSite(destinationSiteId, maxTimestamp, maxEventLogsToClean, logMsg);
			logger.info(logMsg + "OK (" + cleaned + " cleaned)");
    	}
    }

   @Override
    public void run() {
        // scheduleWithFixedDelay suppresses all later runs once a task throws, so catching here
        // keeps a failed pass from ending the schedule.
        try {
        	doWork();
        } catch (RuntimeException re) {
        	logger.warn("Failed to cleanup event logs", re);
        }
    }

}
