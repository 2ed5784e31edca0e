/*
 * Periodically tells systemd the process is alive by calling SystemDNotificationUtil.resetWatchdog
 * on a shared scheduled pool every configured number of seconds. start and stop must alternate:
 * the future field records whether a schedule is running, and both methods are synchronized on the
 * service.
 */
package com.vmware.hms.watchdog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class WatchdogNotificationService {
   private static Logger LOG = LoggerFactory.getLogger(WatchdogNotificationService.class);

   private ScheduledExecutorService executor;
   private final long periodSeconds;
   private ScheduledFuture<?> future;

   @Autowired
   public WatchdogNotificationService(
      @Qualifier( "scheduledThreadPool") ScheduledExecutorService executor,
      @Value("${watchdog-period-seconds}") long periodSeconds) {
      this.executor = executor;
      this.periodSeconds = periodSeconds;
      LOG.info("watchdog period: " + periodSeconds + " seconds");
   }

   public synchronized void start() {
      if (future != null) {
         throw new IllegalStateException("already started");
      }
      // The first notification fires at once, then every periodSeconds; a period of zero or less
      // makes scheduleAtFixedRate throw IllegalArgumentException.
      future= executor.scheduleAtFixedRate(this::doWork, 0,
            periodSeconds, TimeUnit.SECONDS);
      LOG.info("watchdog started (period: " + periodSeconds + " seconds)");
   }

   public synchronized void stop () {
      if (future == null) {
         throw new IllegalStateException("already stopped");
      }
      // Passing true interrupts a notification in progress; clearing future lets start run again.
      future.cancel(true);
      future = null;
      LOG.info("watchdog stopped");
   }

   private void doWork() {
      try {
         LOG.trace("notify watchdog ...");
         SystemDNotificationUtil.resetWatchdog();
         LOG.trace("notify watchdog ...OK");
      } catch (Throwable t) {
         LOG.error("notify watchdog ...FAILURE", t);
      }
   }
}
