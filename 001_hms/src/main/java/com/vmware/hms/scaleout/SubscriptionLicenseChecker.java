/*
 * Periodically asks the admin gateway from the server registry whether a subscription license is
 * present, and publishes the answer to the shared license cache. Whenever the answer changes, or
 * the previous value was unknown, it invalidates the capabilities cache. start schedules the check
 * at a fixed rate beginning immediately; stop cancels it without interrupting a check that is
 * already running.
 */
package com.vmware.hms.scaleout;

import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.capabilities.CapabilitiesCache;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionLicenseChecker {
   private static final Logger log = LoggerFactory.getLogger(SubscriptionLicenseChecker.class);
   private final ScheduledExecutorService scheduledExecutor;
   private final ServerRegistryHms serverRegistry;
   private final CapabilitiesCache capabilitiesCache;
   private final  SubscriptionLicenseCacheImpl subscriptionLicensePresentCache;
   private final int checkIntervalMins;

   /**
    * Volatile so that stop, called from another thread, sees the future set by start.
    */
   private volatile ScheduledFuture<?> future;

   public SubscriptionLicenseChecker(ScheduledExecutorService scheduledExecutor, ServerRegistryHms serverRegistry,
         CapabilitiesCache capabilitiesCache, SubscriptionLicenseCacheImpl subscriptionLicensePresentCache, int checkIntervalMins) {
      this.scheduledExecutor = scheduledExecutor;
      this.serverRegistry = serverRegistry;
      this.capabilitiesCache = capabilitiesCache;
      this.subscriptionLicensePresentCache = subscriptionLicensePresentCache;
      this.checkIntervalMins = checkIntervalMins;
      log.debug("checkIntervalMins: {}", checkIntervalMins);
   }

   public void start() {
      log.debug("start");
      // A second call to start after the first does not schedule the check again.
      if (future == null) {
         // The first check runs right away, then every checkIntervalMins; with 15 it runs at 0,
         // 15, 30 minutes and so on. Runs never overlap, and a zero or negative interval makes the
         // executor throw IllegalArgumentException.
         future = scheduledExecutor.scheduleAtFixedRate(this::checkLicense, 0, checkIntervalMins, TimeUnit.MINUTES);
      }
   }

   public void stop() {
      log.debug("stop");
      if (future != null) {
         // Passing false lets a check already in progress finish.
         future.cancel(false);
      }
   }

   private void checkLicense() {
      try {
         boolean licensePresent = serverRegistry.getAdminVcGateway().checkSrmSubscriptionLicensePresent();
         log.debug("licensePresent: {}", licensePresent);
         log.debug("publish licensePresent: {}", licensePresent);
         // The swap is atomic, so the old value is the one this write replaced.
         Boolean oldValue = subscriptionLicensePresentCache.getAndSetLicensePresent(licensePresent);
         // the first check replaces an unknown (null) value
         if (oldValue == null || oldValue != licensePresent) {
            log.debug("invalidate capabilitiesCache");
            capabilitiesCache.invalidate();
         }
      } catch (Throwable t) {
         log.error("checkLicense FAILED", t);
      }
   }
}
