/*
 * Tracks a thread pool's maximum size, active count and queued count, and flags which of them
 * changed between refreshes. Each monitor owns one ThreadPoolState and returns the same mutable
 * object from both getState and refreshState.
 */
package com.vmware.hms.util;

/**
 * Allows to monitor the state of a thread pool.
 */
public class ThreadPoolStateMonitor {
  protected final ThreadPoolView threadPool;
  protected final ThreadPoolState threadPoolState;

  /**
   * The per-field flags show which values changed in the latest refresh, and updated is true if
   * any of them did.
   */
  public static class ThreadPoolState {
    public volatile boolean updated = false;
    public volatile boolean maxThreadsUpdated = false;
    public volatile int maxThreads;
    public volatile boolean activeTasksCountUpdated = false;
    public volatile int activeTasksCount;
    public volatile boolean queuedTasksCountUpdated = false;
    public volatile int queuedTasksCount;

    public ThreadPoolState(ThreadPoolView threadPool) {
      // Every flag starts true, so the initial snapshot counts as a change.
      updated = true;
      maxThreads = threadPool.getMaxThreads();
      maxThreadsUpdated = true;
      activeTasksCount = threadPool.getActiveTasksCount();
      activeTasksCountUpdated = true;
      queuedTasksCount = threadPool.getQueuedTasksCount();
      queuedTasksCountUpdated = true;
    }

    /**
     * For example, if active goes from 3 to 5 while the others stay the same, only
     * activeTasksCountUpdated and updated become true. A second refresh at 5 clears both.
     */
    public void refresh(ThreadPoolView threadPool) {
      int maxThreads = threadPool.getMaxThreads();
      int activeTasksCount = threadPool.getActiveTasksCount();
      int queuedTasksCount = threadPool.getQueuedTasksCount();
      this.maxThreadsUpdated = maxThreads != this.maxThreads;
      this.maxThreads = maxThreads;
      this.activeTasksCountUpdated = activeTasksCount != this.activeTasksCount;
      this.activeTasksCount = activeTasksCount;
      this.queuedTasksCountUpdated = queuedTasksCount != this.queuedTasksCount;
      this.queuedTasksCount = queuedTasksCount;
      this.updated = maxThreadsUpdated || activeTasksCountUpdated || queuedTasksCountUpdated;
    }
  }

  public ThreadPoolStateMonitor(ThreadPoolView threadPool) {
    this.threadPool = threadPool;
    this.threadPoolState = new ThreadPoolState(threadPool);
  }

  public ThreadPoolState refreshState() {
    threadPoolState.refresh(threadPool);
    return threadPoolState;
  }

  public ThreadPoolState getState() {
    return threadPoolState;
  }
}
