/*
 * Supplies one process-wide thread pool shared by every caller, so shutting it down through
 * getExecutor stops it for all of them. The pool runs at most 96 threads, queues further tasks
 * without limit, names threads with a running counter and logs tasks that end with an exception.
 */
package com.vmware.hms.o11n.util.pcutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorUtil.class);

   private static final int EXEC_CORE_SIZE = 96;

   /**
    * Core and maximum size are equal, so the pool never grows past 96 threads and extra tasks wait
    * in the unbounded queue instead of being rejected.
    */
   private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
      EXEC_CORE_SIZE, EXEC_CORE_SIZE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
      new ThreadFactoryImpl("vr-plugin-thread")
   ) {
      @Override
      protected void afterExecute(Runnable r, Throwable t) {
         super.afterExecute(r, t);
         // t is non-null only for exceptions thrown out of tasks run through execute; tasks given
         // to submit keep their exception in the returned Future and are not logged here.
         if (t != null) {
            LOGGER.warn("VR plugin client task finished with error: ", t);
         }
      }
   };

   static {
      // Lets even core threads end after 60 idle seconds, so an idle pool holds no threads.
      EXECUTOR.allowCoreThreadTimeOut(true);
   }

   public static class ThreadFactoryImpl implements ThreadFactory {
      final AtomicInteger nextThread = new AtomicInteger(1);
      final String threadPrefix;

      public ThreadFactoryImpl(String name) {
         threadPrefix = name + "-%s";
      }

      @Override
      public Thread newThread(Runnable r) {
         // Numbers start at 1, giving vr-plugin-thread-1, vr-plugin-thread-2 and so on; the atomic
         // counter keeps names unique when workers are created concurrently.
         final String name = String.format(threadPrefix, nextThread.getAndIncrement());
         Thread thread = new Thread(r, name);
         if (thread.isDaemon()) {
            thread.setDaemon(false);
         }
         if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
         }
         return thread;
      }
   }

   public static ExecutorService getExecutor() {
      return EXECUTOR;
   }
}
