/*
 * Builds thread factories that give each thread a pool-specific name, and uses them to create
 * fixed-size pools whose threads can optionally expire when idle.
 */
package com.vmware.hms.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HmsThreadFactory {

   public ThreadFactory newFactory(final String name) {
      ThreadFactory result =  new ThreadFactory() {

         // The counter belongs to one factory, so each pool numbers its threads from zero, for
         // example replication-thread-0, then replication-thread-1.
         private final AtomicInteger sequence = new AtomicInteger(0);
         private final String threadPoolName = name;

         @Override
         public Thread newThread(Runnable target) {
            Thread result = new Thread(
                     target, threadPoolName + "-thread-" + sequence.getAndIncrement());
            return result;
         }
      };

      return result;
   }

   public ThreadPoolExecutor newFixedThreadPool(
            String name, int maxThreads, long idleTimeout) {

      ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(
               maxThreads, newFactory(name));
      // Core-thread timeout is enabled only with a positive keep-alive, because ThreadPoolExecutor
      // rejects allowCoreThreadTimeOut(true) when the keep-alive is zero. With zero or a negative
      // value, threads live until shutdown.
      if (idleTimeout > 0) {
         pool.setKeepAliveTime(idleTimeout, TimeUnit.MILLISECONDS);
         pool.allowCoreThreadTimeOut(true);
      }

      return pool;
   }
}
