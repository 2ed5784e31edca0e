/*
 * Wires the scale-out services that register, monitor and manage hbrsrvuw servers and check the
 * subscription license. Each service is built from injected collaborators plus numeric or boolean
 * settings read from properties. Every service is given the pool returned by
 * hmsConfiguration.scheduledThreadPool(null) for its periodic work. The monitor takes the
 * registrar and the disallowed-issues manager as parameters, so Spring must build those two first.
 * The service manager and the license checker both receive
 * hmsConfiguration.subscriptionLicensePresentCache() and read the same check-interval property.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.repository.FaultRepository;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.IssueRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbrsrvuw.HbrsrvuwMonitor;
import com.vmware.hms.hbrsrvuw.HbrsrvuwRegistrarService;
import com.vmware.hms.hbrsrvuw.HbrsrvuwServiceManager;
import com.vmware.hms.hbrsrvuw.ScaleOutDisallowedIssuesManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.replication.capabilities.CapabilitiesCache;
import com.vmware.hms.scaleout.SubscriptionLicenseChecker;
import com.vmware.hms.server.ManagedObjectFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * These beans are registered only when the "scale-out" Spring profile is active, so any required
 * injection of these types needs that profile.
 */
@Profile("scale-out")
@Configuration
public class ScaleOutEnabledConfiguration {

   // **********************************************************************************************
   //
   // ********************************** MEMBERS ***************************************************
   //
   // **********************************************************************************************

   private static final Logger log = LoggerFactory.getLogger(ScaleOutEnabledConfiguration.class);

   /**
    * Supplies the shared scheduled pool, an HBR server repository and the license-present cache
    * through method calls rather than bean parameters.
    */
   @Autowired
   HmsConfiguration hmsConfiguration;

   // **********************************************************************************************
   //
   // ********************************** BEANS ***************************************************
   //
   // **********************************************************************************************

   @Bean
   public HbrsrvuwRegistrarService hbrsrvuwRegistrarService(
           ServerRegistryHms serverRegistry,
           SiteManagerImpl siteManager, ManagedObjectFactory moFactory, LocksManager locksManager,
           @Value("${hbrsrvuw-registrar-retry-delay-sec}") int retryDelaySeconds,
           @Value("${hbrsrvuw-registrar-auto-registration}") boolean autoRegistration,
           @Value("${hbrsrvuw-registrar-auto-repair}") boolean autoRepair) {
      // The HBR server repository comes from hmsConfiguration.hbrServerRepository() instead of a
      // parameter. The retry delay, auto-registration and auto-repair values are passed
      // positionally after the locks manager, so their order must stay as written.
      return new HbrsrvuwRegistrarService(serverRegistry, siteManager,
              hmsConfiguration.scheduledThreadPool(null), moFactory,
              hmsConfiguration.hbrServerRepository(), locksManager, retryDelaySeconds,
              autoRegistration, autoRepair);
   }

   /**
    * The disallowed-hbrsrvuw timeout is read as a long, unlike the int settings of the other beans
    * here.
    */
   @Bean
   public ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager(
           IssueRepository issueRepository, FaultRepository faultRepository,
           LocksManager locksManager, SecondaryGroupRepository secondaryGroupRepository,
           @Value("${scale-out-group-on-disallowed-hbrsrvuw-timeout-secs}") long scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs) {
      // The shared pool sits between the repositories and the timeout, so the timeout is always
      // the last argument.
      return new ScaleOutDisallowedIssuesManager(issueRepository, faultRepository, locksManager,
              secondaryGroupRepository, hmsConfiguration.scheduledThreadPool(null),
              scaleOutGroupOnDisallowedHbrsrvuwTimeoutSecs);
   }

   /**
    * Declaring the registrar and the issues manager as parameters makes them dependencies of this
    * bean, so Spring creates them before the monitor.
    */
   @Bean
   public HbrsrvuwMonitor hbrsrvuwMonitor(
           HbrsrvuwRegistrarService hbrsrvuwRegistrar, HbrService hbrService,
           SecondaryGroupRepository secondaryGroupRepository, HbrServerRepository hbrServerRepository,
           HmsTaskManager taskManager, SiteManagerImpl siteManager,
           ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager,
           @Value("${hbrsrv-monitor-run-rate-sec}") int runRateSeconds,
           @Value("${hbrsrv-monitor-maintenance-timeout-sec}") int hostMaintenanceModeTimeoutSec,
           @Value("${hbrsrv-monitor-disconnect-timeout-sec}") int disconnectedHbrsrvuwTimeoutSec,
           @Value("${hbrsrv-monitor-removed-timeout-sec}") int hostRemovedTimeoutSec,
           @Value("${hbrsrv-monitor-rebalance-enabled}") boolean hbrsrvMonitorRebalanceEnabled,
           @Value("${hbrsrv-monitor-min-rebalance-delay-sec}") int minRebalanceDelaySec,
           @Value("${hbrsrv-monitor-max-rebalance-delay-sec}") int maxRebalanceDelaySec) {
      // Seven settings follow the collaborators by position: run rate, then the maintenance,
      // disconnect and removed timeouts, the rebalance flag, then the min and max rebalance
      // delays. Swapping two ints here would still compile but would change behaviour.
      return new HbrsrvuwMonitor(hbrsrvuwRegistrar, hmsConfiguration.scheduledThreadPool(null),
              hbrService, secondaryGroupRepository, hbrServerRepository, taskManager, siteManager,
              scaleOutDisallowedIssuesManager, runRateSeconds, hostMaintenanceModeTimeoutSec,
              disconnectedHbrsrvuwTimeoutSec, hostRemovedTimeoutSec,
              hbrsrvMonitorRebalanceEnabled, minRebalanceDelaySec, maxRebalanceDelaySec);
   }

   /**
    * The subscription-license-check-interval-mins property read here also feeds
    * subscriptionLicenseChecker, so changing it affects both beans.
    */
   @Bean
   public HbrsrvuwServiceManager hbrsrvuwServiceManager(
           @Value("${manage-hbrsrvuw-on-esx}") boolean manageHbrsrvuwOnEsx,
           @Value("${manage-hbrsrvuw-on-hosts-retry-interval-secs}") int manageHbrsrvuwOnHostsRetryIntervalSecs,
           @Value("${subscription-license-check-interval-mins}") int licenseCheckIntervalMins,
           @Value("${hbrsrv-datastore-cleanup-attempts}") int hbrsrvDatastoreCleanupAttempts,
           @Value("${hbrsrv-datastore-cleanup-delay-sec}") int hbrsrvDatastoreCleanupDelaySec,
           ServerRegistryHms serverRegistry,
           SecondaryGroupRepository secondaryGroupRepository) {
      // The leading true is fixed rather than configured. The call order differs from the
      // parameter list: both datastore cleanup values come before licenseCheckIntervalMins, so
      // edits must follow this call, not the method signature.
      return new HbrsrvuwServiceManager(true, manageHbrsrvuwOnEsx, manageHbrsrvuwOnHostsRetryIntervalSecs,
              hbrsrvDatastoreCleanupAttempts, hbrsrvDatastoreCleanupDelaySec,
              licenseCheckIntervalMins,
              serverRegistry, secondaryGroupRepository,
              hmsConfiguration.subscriptionLicensePresentCache(),
              hmsConfiguration.scheduledThreadPool(null));
   }

   @Bean
   public SubscriptionLicenseChecker subscriptionLicenseChecker(
           @Value("${subscription-license-check-interval-mins}") int checkIntervalMins,
           ServerRegistryHms serverRegistry, CapabilitiesCache capabilitiesCache) {
      // Gets the same interval property and the same hmsConfiguration license-cache call as
      // hbrsrvuwServiceManager.
      return new SubscriptionLicenseChecker(
              hmsConfiguration.scheduledThreadPool(null), serverRegistry,
              capabilitiesCache, hmsConfiguration.subscriptionLicensePresentCache(),
              checkIntervalMins);
   }
}
