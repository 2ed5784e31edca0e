/*
 * Logs the state of named thread pools at TRACE level. The constructor wraps each pool in a
 * ThreadPoolStateMonitor keyed by its tag and logs its initial state. start then schedules a
 * fixed-rate job that refreshes every monitor and logs only pools whose values changed since the
 * previous run. The monitor map is filled only in the constructor and is read afterwards by the
 * scheduled job.
 */
package com.vmware.hms.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vmware.hms.util.ThreadPoolStateMonitor.ThreadPoolState;

/**
 * Tool to schedule execution of the state monitor.
 * State of all thread pools added gets logged to TRACE level
 * periodically.
 */
public class ThreadPoolMonitorScheduler {

  private final Logger log = LoggerFactory.getLogger("hms.monitor.threads");

  private final ScheduledExecutorService scheduledExecutor;
  private final int initialDelay;
  private final int period;

  /**
   * A plain HashMap is enough because it is never modified after construction.
   */
  private final Map<String, ThreadPoolStateMonitor> threadPoolMonitorMap = new HashMap<>();

  public ThreadPoolMonitorScheduler(Map<String, ThreadPoolView> executorsMap,
      ScheduledExecutorService scheduledExecutor, int initialDelay, int period) {
    this.scheduledExecutor = scheduledExecutor;
    this.initialDelay = initialDelay;
    this.period = period;

    for (Map.Entry<String, ThreadPoolView> entry : executorsMap.entrySet()) {
      String tag = entry.getKey();
      ThreadPoolView threadPool = entry.getValue();
      ThreadPoolStateMonitor monitor = new ThreadPoolStateMonitor(threadPool);
      ThreadPoolState state = monitor.getState();
      threadPoolMonitorMap.put(entry.getKey(), monitor);
      logThreadPoolState("Initial thread pool state [" + tag + "]", state);
    }
  }

  private void logThreadPoolState(String prefix, ThreadPoolState state) {
    log.trace(prefix
        + ": { "
        + "max: " + (state.maxThreads == Integer.MAX_VALUE ? "Integer.MAX_VALUE" : state.maxThreads)
        + ", active: " + state.activeTasksCount
        + ", queued: " + state.queuedTasksCount + " }");
  }

  /**
   * Each call schedules another periodic job, so calling it twice doubles the logging.
   */
  public void start() throws Exception {
    scheduledExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        log.trace("Refreshing thread pools' state info..");
        // The catch keeps the periodic job alive, because an exception escaping run would stop all
        // later executions under scheduleAtFixedRate.
        try {
          for (Map.Entry<String, ThreadPoolStateMonitor> entry : threadPoolMonitorMap.entrySet()) {
            String tag = entry.getKey();
            ThreadPoolStateMonitor monitor = entry.getValue();
            ThreadPoolState state = monitor.refreshState();
            // Pools with unchanged values are skipped to keep the trace log quiet.
            if (state.updated) {
              logThreadPoolState("Thread pool state [" + tag + "]", state);
            }
          }
        } catch (Exception e) {
          log.error("Refreshing thread pools' status failed", e);
        }
      }
    }, initialDelay, period, TimeUnit.SECONDS);
  }

}
