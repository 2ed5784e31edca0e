/*
 * Base for periodic jobs: start schedules this object at a fixed rate in milliseconds on the
 * thread pool injected by name, each run delegates to the subclass's go, and stop cancels the
 * schedule without interrupting a run in progress.
 */
package com.vmware.hms.job;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for jobs that are scheduled for periodic execution at a fixed rate.
 */
public abstract class RecurringJob implements Runnable {
    private final Logger log = LoggerFactory.getLogger(RecurringJob.class);

    @Resource(name = "scheduledThreadPool")
    private ScheduledExecutorService scheduledThreadPool;

    protected final long scheduleInterval;

    protected ScheduledFuture<?> future;

    /**
     * @param scheduleInterval
     *            the interval between runs in milliseconds
     */
    public RecurringJob(long scheduleInterval) {
        this.scheduleInterval = scheduleInterval;
    }

    public void start() throws Exception {
        // Fixed rate with no initial delay: runs start every scheduleInterval ms, and if go takes
        // longer, the next run starts late rather than overlapping.
        future = scheduledThreadPool.scheduleAtFixedRate(this, 0, scheduleInterval,
                TimeUnit.MILLISECONDS);
    }

    public void stop() throws Exception {
        try {
            future.cancel(false);
        } catch (Exception e) {
            log.warn("Recurring job shutdown failure", e);
        }
    }

    /**
     * Runs the job, logging any failure.
     */
    @Override
    public void run() {
        // Exceptions from go are logged and swallowed, because an exception escaping a
        // scheduleAtFixedRate task would cancel all later runs.
        try {
            go();
        } catch (Exception e) {
            log.warn("Recurring job failure", e);
        }
    }

    public abstract void go() throws Exception;
}
