/*
 * Gives a pool's maximum threads, running task count and queued task count.
 */
package com.vmware.hms.util;

/**
 * Provides access to the basic information about the state of a thread pool.
 */
public interface ThreadPoolView {
  int getMaxThreads();
  int getActiveTasksCount();
  int getQueuedTasksCount();
}
