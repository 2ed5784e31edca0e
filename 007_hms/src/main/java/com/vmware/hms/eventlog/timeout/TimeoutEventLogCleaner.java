/*
 * Periodically deletes timeout event log rows older than a configured age. start() schedules a
 * repeating task on the supplied executor that calls doWork. doWork works out a millisecond cutoff
 * and keeps calling cleanup until a page comes back empty, reading and removing each page through
 * the injected repository. stop() cancels the schedule.
 */
package com.vmware.hms.eventlog.timeout;

import com.vmware.hms.eventlog.repository.TimeoutEventLogRepository;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class that performs cleanup of old recent {@link TimeoutEventLogEntity}
 * 
 */
public class TimeoutEventLogCleaner {
    protected static final Logger LOG = LoggerFactory.getLogger(TimeoutEventLogCleaner.class);
    
    private final ScheduledExecutorService scheduler;
    private final int fixedDelayInterval;

    private volatile boolean running = false;
    private ScheduledFuture<?> scheduledFuture;
    
    /**
     * Upper bound on the rows fetched and removed per cleanup call, so one pass never loads every
     * eligible row at once.
     */
    private final static int DEFAULT_PAGE_SIZE = 500;
    
    // max event log age in seconds
    private final long maxEventLogAge;
    
    @Autowired
    private TimeoutEventLogRepository repo;
    
    public TimeoutEventLogCleaner(ScheduledExecutorService scheduler, int fixedDelayInterval, long maxEventLogAge) {
        this.scheduler = scheduler;
        this.fixedDelayInterval = fixedDelayInterval;
        this.maxEventLogAge = maxEventLogAge;
        LOG.debug("fixedDelayInterval=" + fixedDelayInterval + " sec ; maxEventLogAge=" + maxEventLogAge + " sec");
    }

    public void start() {
        running = true;         
        // The first pass runs at once because the initial delay is 0, and each later pass starts
        // fixedDelayInterval seconds after the previous one ends. RuntimeException is caught
        // because an exception escaping a scheduleWithFixedDelay task suppresses all of its later
        // runs.
        scheduledFuture = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    doWork();
                } catch (RuntimeException re) {                 
                    LOG.warn("Failed to cleanup timeout event logs", re);
                }               
            }
        }, 0, fixedDelayInterval, TimeUnit.SECONDS);
    }
    
    /**
     * cancel(false) lets a pass that is already running finish instead of interrupting it.
     */
    public void stop() {
        running = false;
        scheduledFuture.cancel(false);
    }
    
    private void doWork() {
        LOG.debug("Cleanup TimeoutEventLogs...");
        // maxEventLogAge is in seconds, so it is scaled to milliseconds; with an age of 3600 the
        // cutoff is now minus 3,600,000 ms.
        long maxTimestamp = System.currentTimeMillis() - maxEventLogAge * 1000;
        int totalCleaned = 0;
        int size = 0;
        
        // With 1200 eligible rows the calls return 500, 500, 200 and 0, so totalCleaned ends at
        // 1200.
        do {
            size = cleanup(maxTimestamp);
            totalCleaned += size;
        } while (size > 0);
        
        LOG.debug("Cleanup TimeoutEventLogs..." + totalCleaned + " cleaned");
    }

    @Transactional
    private int cleanup(long maxTimestamp) {
        return doCleanup(this, maxTimestamp);
    }
    
    private static int doCleanup(TimeoutEventLogCleaner cleaner, long maxTimestamp) {
        List<TimeoutEventLogEntity> list = cleaner.repo.findEventLogsEligibleForCleanup(maxTimestamp, DEFAULT_PAGE_SIZE);
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            cleaner.repo.remove(list.get(i));
        }
        return size;
    }
}
