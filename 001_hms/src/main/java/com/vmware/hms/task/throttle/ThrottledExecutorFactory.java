/*
 * Picks an executor for a named kind of work by reading an integer limit from configuration under
 * the key "throttle-" followed by the identifier. A positive limit wraps the shared injected pool
 * in a ThrottledExecutorService, so the work still runs on that pool but with fewer tasks at once.
 * Any other outcome returns the shared pool itself. Spring injects both fields, and they must be
 * set before getExecutor is called.
 */
package com.vmware.hms.task.throttle;

import com.vmware.hms.cfg.ConfigService;
import com.vmware.jvsl.executors.ThrottledExecutorService;

import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Simple factory for throttled executors. Delegates to a
 * {@link ThrottledExecutorService} if there's a config value like
 * <code>throttle-{identifier}={max concurrency}</code>
 * 
 */
public class ThrottledExecutorFactory {
    /**
     * Config service for generic configuration.
     */
    @Autowired
    protected ConfigService configService;

    /**
     * The main thread-pool that runs everything.
     */
    @Resource(name = "threadPool")
    protected ExecutorService mainPool;

    /**
     * Return a {@link ThrottledExecutorService} for the given identifier, if
     * there's a config value like
     * <code>throttle-{executorId}={max concurrency}</code>.
     * <p>
     * Otherwise, return the main thread-pool.
     * 
     * @param executorId
     *            identifier used in the config property lookup
     * @return an executor service from the main-pool, throttled to have at most
     *         the configured number of concurrent tasks
     */
    public ExecutorService getExecutor(String executorId) {
        // -1 is the fallback when the lookup or the parse fails, and it takes the non-positive
        // branch below.
        int maxConcurrency = -1;

        try {
            // For the identifier "sync" this reads "throttle-sync". A value that does not parse,
            // such as "ten", throws here and leaves -1.
            maxConcurrency = Integer.parseInt(configService.getProperty("throttle-" + executorId));
        } catch (Exception e) {
            // config properties are not pre-defined, a parse exception is thus both possible and nominal
        }

        // Zero and negative limits, such as "throttle-sync=0", also mean no throttling.
        if (maxConcurrency <= 0) {
            return mainPool;
        }
        // Every call builds a new wrapper, so no throttled executor is shared between separate
        // calls.
        return new ThrottledExecutorService(
                maxConcurrency,
                mainPool);
    }
}
