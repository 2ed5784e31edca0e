/*
 * Adapts the JDK ThreadPoolExecutor and the Catalina StandardThreadExecutor to ThreadPoolView.
 * Each returned view reads live values from the wrapped pool on every call and caches nothing.
 */
package com.vmware.hms.util;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.catalina.core.StandardThreadExecutor;

/**
 * Class providing implementations of thread pool views
 */
public class ThreadPoolViewFactory {

  public static ThreadPoolView getView(final ThreadPoolExecutor threadPool) {
    return new ThreadPoolView() {
      @Override
      public int getMaxThreads() {
        return threadPool.getMaximumPoolSize();
      }
      @Override
      public int getActiveTasksCount() {
        return threadPool.getActiveCount();
      }
      @Override
      public int getQueuedTasksCount() {
        // Counts the tasks waiting in the executor's work queue.
        return threadPool.getQueue().size();
      }
    };
  }

  public static ThreadPoolView getView(final StandardThreadExecutor threadPool) {
    return new ThreadPoolView() {
      @Override
      public int getMaxThreads() {
        return threadPool.getMaxThreads();
      }
      @Override
      public int getActiveTasksCount() {
        return threadPool.getActiveCount();
      }
      @Override
      public int getQueuedTasksCount() {
        return threadPool.getQueueSize();
      }
    };
  }
}
