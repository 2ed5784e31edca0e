/*
 * Drives HMS server startup and shutdown by plugging into the Spring context lifecycle. Stage 1
 * runs synchronously inside context refresh and initializes core services in a fixed dependency
 * order. Stage 2 runs on the injected thread pool after the context start event and starts the
 * background jobs and monitors. The running flag turns true only after stage 2 completes, and
 * onClose stops the jobs and clears it. Stages and shutdown are synchronized on this object, so a
 * close that arrives while stage 2 is still running waits for it to finish.
 */
package com.vmware.hms;

import com.vmware.hms.cfg.HbrChecker;
import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.PostUpgradeChecker;
import com.vmware.hms.cfg.SelfPairingChecker;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.db.validation.SchemaChecker;
import com.vmware.hms.eventlog.EventLogCleaner;
import com.vmware.hms.eventlog.EventPusher;
import com.vmware.hms.eventlog.EventServiceImpl;
import com.vmware.hms.eventlog.IncomingEventProcessor;
import com.vmware.hms.eventlog.timeout.TimeoutEventLogCleaner;
import com.vmware.hms.eventlog.timeout.TimeoutEventProcessor;
import com.vmware.hms.gateway.is.tag.impl.TagGatewayImpl;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbrsrvuw.HbrsrvuwMonitor;
import com.vmware.hms.hbrsrvuw.HbrsrvuwServiceManager;
import com.vmware.hms.hbrsrvuw.ScaleOutDisallowedIssuesManager;
import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.issue.IssueCalcProcessor;
import com.vmware.hms.monitor.hms.HmsCertificateValidationJob;
import com.vmware.hms.monitor.vm.VmWaitingListConsumerJobImpl;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.net.impl.hbr.HbrNetEncriptionSynchronizer;
import com.vmware.hms.phcollector.HmsPhoneHomeCollector;
import com.vmware.hms.recovery.RecoveryCleaner;
import com.vmware.hms.remote.hbr.HbrGroupImageSynchronizer;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.hms.replica.HbrDisksRemovalJobImpl;
import com.vmware.hms.replication.HbrServerMonitor;
import com.vmware.hms.replication.sync.ConnectionInfoProviderCached;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.scaleout.SubscriptionLicenseChecker;
import com.vmware.hms.sdrs.DatastoreTaggingServiceImpl;
import com.vmware.hms.security.HmsThumbprintCache;
import com.vmware.hms.updates.persistent.PersistentChangeJournal;
import com.vmware.hms.util.ThreadPoolMonitorScheduler;
import com.vmware.hms.vib.VlcmComponentDeployerService;
import com.vmware.hms.vmcrypt.hks.impl.HostKeyServiceImpl;
import com.vmware.hms.watchdog.WatchdogNotificationService;
import com.vmware.jvsl.security.authorization.SessionAuthorizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.LifecycleProcessor;
import org.springframework.context.event.ContextStartedEvent;

/**
 * Server startup logic.
 */
public class HmsService implements LifecycleProcessor, ApplicationListener<ContextStartedEvent> {

    /**
     * Written by the pool thread after stage 2 and by onClose, and read by isRunning on other
     * threads, so it is volatile to make each write visible.
     */
    private volatile boolean running;

    private static Logger LOG = LoggerFactory.getLogger(HmsService.class);

    /**
     * Runs stage 2 off the thread that published the start event.
     */
    @Autowired
    private ExecutorService threadPool;

    @Autowired
    private PersistentChangeJournal persistentChangeJournal;

    @Autowired
    private LookupServiceFactory lookupServiceFactory;

    /**
     * One factory shared by the event pusher, the incoming event processor and the timeout event
     * processor, all of which receive it at start.
     */
    @Resource(name = "eventLogCommonsThreadFactory")
    private ThreadFactory eventLogCommonsThreadFactory;

    @Autowired
    private EventPusher eventPusher;

    @Autowired
    private EventServiceImpl eventService;

    @Autowired
    private SelfPairingChecker selfPairingChecker;

    @Autowired
    private HmsThumbprintCache hmsThumbprintCache;

    @Autowired
    private SsoConfigFactory ssoConfigFactory;

    @Autowired
    private SessionAuthorizer hmsAuthorizer;

    @Autowired
    private ServerRegistryHms serverRegistryHms;

    @Autowired
    private HbrSynchronizer hbrSynchronizer;

    @Autowired
    private HmsTaskManager hmsTaskManager;

    @Autowired
    private ConnectionInfoProviderCached connectionInfoProviderCached;

    @Autowired
    private ReplicationManagerImpl replicationManager;

    @Autowired
    private RecoveryManagerImpl recoveryManager;

    @Autowired
    private VmWaitingListConsumerJobImpl vmWaitingListConsumerJob;

    @Autowired
    private HbrChecker hbrChecker;

    @Autowired
    private HmsTaskCleaner hmsTaskCleaner;

    @Autowired
    private HbrDisksRemovalJobImpl hbrDisksRemovalJob;

    @Autowired
    private HbrServerMonitor hbrServerMonitor;

    @Autowired
    private IssueCalcProcessor issueCalcProcessor;

    @Autowired
    private ThreadPoolMonitorScheduler threadPoolMonitorScheduler;

    @Autowired
    private RecoveryCleaner recoveryCleaner;

    @Autowired
    private PostUpgradeChecker postUpgradeChecker;

    @Autowired
    private TagGatewayImpl tagGateway;

    @Autowired
    private DatastoreTaggingServiceImpl datastoreTaggingService;

    @Autowired
    private ReplicationSyncManager replicationSyncManager;

    @Autowired
    private IncomingEventProcessor incomingEventProcessor;

    @Autowired
    private EventLogCleaner eventLogCleaner;

    @Autowired
    private TimeoutEventProcessor timeoutEventProcessor;

    @Autowired
    private TimeoutEventLogCleaner timeoutEventLogCleaner;

    @Autowired
    private HmsPhoneHomeCollector hmsPhoneHomeCollector;

    @Autowired
    private HostCertificateService hostCertificateService;

    @Autowired
    private VlcmComponentDeployerService vlcmComponentDeployerService;

    @Autowired
    private HbrNetEncriptionSynchronizer hbrNetEncriptionSynchronizer;

    @Autowired
    private HostKeyServiceImpl hostKeyService;

    @Autowired
    private WatchdogNotificationService watchdog;

    @Autowired
    private HmsCertificateValidationJob certificateValidationJob;

    @Autowired
    private HbrGroupImageSynchronizer hbrGroupImageSynchronizer;

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private HbrsrvuwMonitor hbrsrvuwMonitor;

    @Autowired
    private SchemaChecker schemaChecker;

    @Autowired
    private HbrsrvuwServiceManager hbrsrvuwServiceManager;

    @Autowired
    private HbrService hbrService;

    @Autowired
    private SubscriptionLicenseChecker subscriptionLicenseChecker;

    @Autowired
    private ScaleOutDisallowedIssuesManager scaleOutDisallowedIssuesManager;

    /**
     * When false, stage 2 starts none of the scale-out components.
     */
    @Value("${scale-out-mode}")
    private boolean scaleOutMode;

    /**
     * Read only when scaleOutMode is true and it gates the hbrsrvuw service manager.
     */
    @Value("${manage-hbrsrvuw-on-esx}")
    private boolean manageHbrsrvuwOnEsx;

    /**
     * Any exception aborts the remaining steps, so everything after a failing init is never
     * initialized. Order matters because later steps depend on earlier ones.
     */
    private synchronized void startupProcedureStage1() {
        try {
            LOG.info("Starting stage 1 of HMS startup procedure.");

            // Started first so the watchdog is active before any other initialization that might
            // hang.
            watchdog.start();

            // Start event pusher.
            eventPusher.start(eventLogCommonsThreadFactory);
            // Initialize persistent change journal
            persistentChangeJournal.start();
            // Initialize LookupServiceProxy.
            lookupServiceFactory.init();
            // Initialize SelfPairingChecker.
            selfPairingChecker.init();
            // Runs after selfPairingChecker and before the SSO config and server registry, which
            // follow in this order.
            hmsThumbprintCache.init();
            // Initializing HmsSsoConfigFactory
            ssoConfigFactory.init();
            // Initialize ServerRegistry.
            serverRegistryHms.init();

            // Host certificates and host keys are initialized before the authorizer and every
            // manager below.
            hostCertificateService.init();

            hostKeyService.init();

            // Initialize the Authorizer, which verifies sessions.
            hmsAuthorizer.init();

            // Runs after the change journal and the authorizer are initialized.
            hbrSynchronizer.init();

            // Initialize task manager.
            hmsTaskManager.init();

            // init replication manager
            replicationManager.init();

            // The recovery manager starts after the replication manager and the task manager.
            recoveryManager.init();

            // Post-upgrade checks run last, once all the managers above are initialized.
            postUpgradeChecker.init();

            LOG.info("Completed stage 1 of HMS startup procedure.");
        } catch (Exception e) {
            LOG.error("stage 1 starting...FAILED");
            // The failure is rethrown unchecked out of onRefresh, so it propagates into the Spring
            // refresh and startup fails there rather than continuing with a half-built server.
            throw new RuntimeException("HMS Server failed to start successfully: ", e);
        }
    }

    /**
     * Runs only after stage 1 has succeeded, because a stage 1 failure stops the refresh. Unlike
     * stage 1, a failure here ends the process.
     */
    private synchronized void startupProcedureStage2() {
        try {
            LOG.info("Starting stage 2 of HMS startup procedure.");
            // Init Hbr connection info cache
            connectionInfoProviderCached.init();
            // Runs right after the connection info cache is initialized and before the schema
            // check.
            hbrChecker.init();

            schemaChecker.init();

            // This only schedules the sync of broker manager hosts; the init from stage 1 must
            // already have run.
            hostCertificateService.scheduleSyncAllBrokerManagersHosts();

            vmWaitingListConsumerJob.start();

            hbrDisksRemovalJob.start();

            hmsTaskCleaner.start();

            hbrServerMonitor.start();

            hbrGroupImageSynchronizer.init();

            // Start the issue calculation processor.
            issueCalcProcessor.start();

            threadPoolMonitorScheduler.start();

            // Init RecoveryCleaner
            recoveryCleaner.init();

            // Init Tag Gateway
            tagGateway.init();

            // Init Datastore Tagging Service
            datastoreTaggingService.init();

            // Init replication sync manager
            replicationSyncManager.init();

            // Initialize the vLCM component deployer.
            vlcmComponentDeployerService.init();

            hbrNetEncriptionSynchronizer.init();

            // Initialize and start incoming events processor.
            incomingEventProcessor.start(eventLogCommonsThreadFactory);

            eventLogCleaner.start();

            timeoutEventProcessor.start(eventLogCommonsThreadFactory);

            timeoutEventLogCleaner.start();

            hmsPhoneHomeCollector.start();

            certificateValidationJob.start();

            // Scale-out components start only in scale-out mode. The hbrsrvuw service manager
            // additionally needs manageHbrsrvuwOnEsx.
            if (scaleOutMode) {
                hbrsrvuwMonitor.start();
                subscriptionLicenseChecker.start();
                scaleOutDisallowedIssuesManager.start();
                if (manageHbrsrvuwOnEsx) {
                    // The HBR service is injected before start so the manager has it from its
                    // first run.
                    hbrsrvuwServiceManager.setHbrService(hbrService);
                    hbrsrvuwServiceManager.start();
                }
            }

            LOG.info("Completed stage 2 of HMS startup procedure.");
        } catch (Exception e) {
            // This runs on the pool thread, so nothing upstream sees the exception; it is logged
            // in full here.
            LOG.error("stage 2 starting...FAILED\nHMS Server failed to start successfully: ", e);
            try {
                LOG.info("Closing Spring context...");
                // Closing the context runs onClose and shutdownProcedure, stopping whatever stage
                // 2 managed to start. A failure to close is logged and the exit still happens.
                applicationContext.close();
            } catch (Exception ex) {
                LOG.error("Failed to close Spring context.", ex);
            }
            LOG.info("Exiting HMS process...");
            // Exit status 1 ends the process, so running never becomes true after a failed stage
            // 2.
            System.exit(1);
        }
    }

    /**
     * Each stop sits in its own Throwable catch, so one failing component is logged and the rest
     * are still stopped.
     */
    private synchronized void shutdownProcedure() {
        LOG.info("stopping...");
        try {
            // Event processing and periodic jobs stop before the persistent change journal, the
            // event pusher and the watchdog that stage 1 started.
            hmsPhoneHomeCollector.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hmsPhoneHomeCollector", e);
        }
        try {
            timeoutEventLogCleaner.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop timeoutEventLogCleaner", e);
        }
        try {
            timeoutEventProcessor.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop timeoutEventProcessor", e);
        }
        try {
            eventLogCleaner.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop eventLogCleaner", e);
        }
        try {
            incomingEventProcessor.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop incomingEventProcessor", e);
        }
        try {
            issueCalcProcessor.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop issueCalcProcessor", e);
        }
        try {
            hbrServerMonitor.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hbrServerMonitor", e);
        }
        try {
            hmsTaskCleaner.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hmsTaskCleaner", e);
        }
        try {
            hbrDisksRemovalJob.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hbrDisksRemovalJob", e);
        }
        try {
            persistentChangeJournal.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop persistentChangeJournal", e);
        }
        try {
            eventPusher.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop eventPusher", e);
        }
        try {
            watchdog.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop watchdog", e);
        }
        try {
            certificateValidationJob.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop certificateValidationJob", e);
        }
        try {
            // Stopped here whether or not scale-out mode started them in stage 2.
            hbrsrvuwMonitor.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hbrsrvuwMonitor", e);
        }
        try {
            hbrsrvuwServiceManager.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop hbrsrvuwServiceStarter", e);
        }
        try {
            subscriptionLicenseChecker.stop();
        } catch (Throwable e) {
            LOG.warn("Failed to stop subscriptionLicenseChecker", e);
        }
        LOG.info("stopping...OK");
    }

    /**
     * Spring may call this, but the work is done in onRefresh and in the ContextStartedEvent
     * handler instead.
     */
    @Override
    public void start() {
        // Nothing to do; startup runs from onRefresh and the context started event
    }

    @Override
    public void stop() {
        // Will run at STOP
    }

    @Override
    public boolean isRunning() {
        // False during stage 1 and while stage 2 is still running, and false again after onClose.
        return running;
    }

    @Override
    public void onRefresh() {
        // Will run right after refresh
        startupProcedureStage1();
    }

    @Override
    public void onApplicationEvent(ContextStartedEvent event) {
        LOG.info("Handle ContextStartedEvent");
        // The event handler returns at once and stage 2 proceeds on a pool thread.
        threadPool.execute(() -> {
            startupProcedureStage2();
            // Reached only when stage 2 returns normally, because its failure path calls
            // System.exit.
            running = true;
        });
    }

    @Override
    public void onClose() {
        LOG.info("onClose...");
        shutdownProcedure();
        // Cleared only after every stop attempt has run.
        running = false;
    }
}
