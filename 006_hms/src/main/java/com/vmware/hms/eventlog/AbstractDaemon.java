package com.vmware.hms.eventlog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * Wakes up of its own volition ({@link #DEFAULT_SLEEP_TIME}). <br>
 * When {@link #wakeUp(boolean)} is called it is signaled to process more stuff...
 *
 *
 */
public abstract class AbstractDaemon implements Runnable {

    protected static final int DEFAULT_SLEEP_TIME = 5000;

    protected Logger logger;
    protected volatile boolean running = false;

    private volatile boolean moreWorkToDo = false;
    private Lock controlLock = new ReentrantLock();
    private Condition condition = controlLock.newCondition();

    private int sleepTime = DEFAULT_SLEEP_TIME;

    public AbstractDaemon(Logger logger) {
        this.logger = logger;
    }

    protected void init() {
        running = true;
    }

    protected void stop() {
        running = false;
    }

    /**
     * Wake up to start another round of work
     *
     * @param enforceNotification
     *            true to wait for the lock and always signal the thread; false to
     *            signal only if the lock is immediately available
     */
    protected void wakeUp(boolean enforceNotification) {
        if (logger.isDebugEnabled()) {
            logger.debug("notify()");
        }
        moreWorkToDo = true;

        boolean locked = false;
        if (enforceNotification) {
            controlLock.lock();
            locked = true;
        } else {
            locked = controlLock.tryLock();
        }
        if (!locked) {
            // no lock - somebody else will do the job
            return;
        }
        try {
            condition.signal();
        } finally {
            controlLock.unlock();
        }
    }

    private void sleep() {
        controlLock.lock();
        try {
            if (running && !moreWorkToDo) {
                condition.await(sleepTime, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            logger.info("interrupted");
            Thread.currentThread().interrupt();
            running = false;
        } finally {
            controlLock.unlock();
        }
    }

    @Override
    public void run() {
        try {
            logger.info("running");
            while (running) {
                moreWorkToDo = false;
                boolean workWasDone = doWork();
                if (running && !workWasDone && !moreWorkToDo) {
                    sleep();
                }
            }
        } finally {
            logger.info("stopped");
            cleanup();
        }
    }

    /**
     * Performs one round of work; the daemon sleeps afterwards only if no work was done and no wake up was requested.
     *
     * @return if it actually did work
     */
    protected abstract boolean doWork();

    /**
     * Called always on shutdown.
     */
    protected abstract void cleanup();

}
