/*
 * Assembles the service's Spring object graph: executors, key and trust stores, JPA and in-memory
 * repositories, inventory and replication monitors, capability resolution and event delivery. It
 * also pulls in the configuration classes listed in @Import. Most executors come in pairs: a raw
 * "-backing" pool, which Spring shuts down through its inferred destroy method, and a wrapping
 * pool that passes every task through shared wrapper beans. Consumers receive the wrapper, while
 * threadPoolMonitorScheduler receives the raw pools. Because the class is a proxied
 * @Configuration, direct calls such as threadPool() or diskRepository() return the one container
 * singleton, so many beans share the same executors and repositories. Creation order that
 * injection alone does not force is pinned with @DependsOn.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.HmsApplicationEventMulticaster;
import com.vmware.hms.HmsService;
import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.HttpServiceStarter;
import com.vmware.hms.ManagedObjectContext;
import com.vmware.hms.alarm.AlarmService;
import com.vmware.hms.cfg.EmbeddedHbrHelper;
import com.vmware.hms.cfg.HbrChecker;
import com.vmware.hms.cfg.LookupServiceFactory;
import com.vmware.hms.cfg.PostUpgradeChecker;
import com.vmware.hms.cfg.SelfPairingChecker;
import com.vmware.hms.cfg.SsoConfigFactory;
import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.GroupEntity;
import com.vmware.hms.db.entities.VirtualMachineEntity;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryVirtualMachineRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.db.repository.impl.ChangeRecordRepositoryImpl;
import com.vmware.hms.db.repository.impl.DatastoreMappingRepositoryImpl;
import com.vmware.hms.db.repository.impl.DiskRepositoryImpl;
import com.vmware.hms.db.repository.impl.EventMonitorRepositoryImpl;
import com.vmware.hms.db.repository.impl.FaultRepositoryImpl;
import com.vmware.hms.db.repository.impl.GroupImagePersistentRepositoryImpl;
import com.vmware.hms.db.repository.impl.GroupRepositoryImpl;
import com.vmware.hms.db.repository.impl.GroupRetentionPolicyTierRepositoryImpl;
import com.vmware.hms.db.repository.impl.HbrDiskRepositoryImpl;
import com.vmware.hms.db.repository.impl.HbrHostRepositoryImpl;
import com.vmware.hms.db.repository.impl.HbrServerInfoRepositoryImpl;
import com.vmware.hms.db.repository.impl.HbrServerRepositoryImpl;
import com.vmware.hms.db.repository.impl.HmsLocalServerRepositoryImpl;
import com.vmware.hms.db.repository.impl.HmsServerRepositoryImpl;
import com.vmware.hms.db.repository.impl.HmsTaskRepositoryImpl;
import com.vmware.hms.db.repository.impl.HostKeyRepositoryImpl;
import com.vmware.hms.db.repository.impl.HostRepositoryImpl;
import com.vmware.hms.db.repository.impl.IssueRepositoryImpl;
import com.vmware.hms.db.repository.impl.MirroredTaskRepositoryImpl;
import com.vmware.hms.db.repository.impl.NetworkMappingRepositoryImpl;
import com.vmware.hms.db.repository.impl.PeerSiteHostRepositoryImpl;
import com.vmware.hms.db.repository.impl.PendingChangeRecordRepositoryImpl;
import com.vmware.hms.db.repository.impl.PrimaryGroupExtendedInfoRepositoryImpl;
import com.vmware.hms.db.repository.impl.PrimaryGroupRepositoryImpl;
import com.vmware.hms.db.repository.impl.PrimaryGroupTabularInfoRepositoryImpl;
import com.vmware.hms.db.repository.impl.PrimaryVirtualMachineRepositoryImpl;
import com.vmware.hms.db.repository.impl.PrivilegeRepositoryImpl;
import com.vmware.hms.db.repository.impl.RecoveryVmNicRepositoryImpl;
import com.vmware.hms.db.repository.impl.SecondaryGroupExtendedInfoRepositoryImpl;
import com.vmware.hms.db.repository.impl.SecondaryGroupRepositoryImpl;
import com.vmware.hms.db.repository.impl.SecondaryGroupTabularInfoRepositoryImpl;
import com.vmware.hms.db.repository.impl.SecondaryVirtualMachineRepositoryImpl;
import com.vmware.hms.db.repository.impl.SourceVmNicRepositoryImpl;
import com.vmware.hms.db.repository.impl.SupportBundleInfoHbrRepositoryImpl;
import com.vmware.hms.db.repository.impl.SupportBundleInfoHmsRepositoryImpl;
import com.vmware.hms.db.repository.impl.UserRepositoryImpl;
import com.vmware.hms.db.repository.impl.VcVmReplicationTagRepositoryImpl;
import com.vmware.hms.db.repository.impl.VirtualMachineRepositoryImpl;
import com.vmware.hms.db.repository.impl.inmemory.GroupInstanceRepositoryImpl;
import com.vmware.hms.db.repository.impl.inmemory.IssueCalcRequestRepositoryImpl;
import com.vmware.hms.db.repository.impl.inmemory.PrimaryGroupInstanceRepositoryImpl;
import com.vmware.hms.diagnostics.JVMStats;
import com.vmware.hms.event.EventService;
import com.vmware.hms.eventlog.EventLogCounter;
import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.gateway.vc.ResourcePoolUtils;
import com.vmware.hms.hbr.HbrService;
import com.vmware.hms.hbr.loadbalancer.HbrReplicationsStateProvider;
import com.vmware.hms.hbr.loadbalancer.LwdTrafficStorage;
import com.vmware.hms.hbrsrvuw.HbrsrvuwMonitor;
import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.issue.IssueCalcProcessor;
import com.vmware.hms.monitor.hbr.HbrDatastoreInventoryMonitor;
import com.vmware.hms.monitor.hbr.HbrReplicationAddressMonitorStarter;
import com.vmware.hms.monitor.host.EnableHostOnHbrTaskSchedulerImpl;
import com.vmware.hms.monitor.host.HbrRegistrationHostManagerImpl;
import com.vmware.hms.monitor.host.HostInventoryManagerImpl;
import com.vmware.hms.monitor.host.HostInventoryMonitor;
import com.vmware.hms.monitor.host.SslThumbprintDataListener;
import com.vmware.hms.monitor.host.task.ConfigHostAtHbrTasksCalculator;
import com.vmware.hms.monitor.host.task.EnableHostAtHbrTaskRunner;
import com.vmware.hms.monitor.host.task.RemoveHbrThumbprintFromHostTaskRunner;
import com.vmware.hms.monitor.host.task.RemoveHostFromHbrTaskRunner;
import com.vmware.hms.monitor.impl.HbrEventsMonitor;
import com.vmware.hms.monitor.vc.LocalVcMonitor;
import com.vmware.hms.monitor.vc.VmFolderMonitor;
import com.vmware.hms.monitor.vc.VmFolderRepository;
import com.vmware.hms.monitor.vm.VmActionMemoryStorage;
import com.vmware.hms.monitor.vm.VmInventoryMonitor;
import com.vmware.hms.monitor.vm.VmWaitingListConsumerJobImpl;
import com.vmware.hms.net.HbrBrokerService;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.net.TokenExchangeService;
import com.vmware.hms.net.impl.hbr.HbrBrokerServiceImpl;
import com.vmware.hms.net.impl.hbr.HbrNetEncriptionSynchronizer;
import com.vmware.hms.phcollector.adapter.HmsPhCollectorDataProviderImpl;
import com.vmware.hms.recovery.RecoverJobRepository;
import com.vmware.hms.recovery.RecoveryCleaner;
import com.vmware.hms.recovery.RecoveryStateHelper;
import com.vmware.hms.recovery.RecoveryUtils;
import com.vmware.hms.remote.SiteManagerImpl;
import com.vmware.hms.remote.hbr.HbrGroupImageSynchronizer;
import com.vmware.hms.remote.hbr.HbrSynchronizer;
import com.vmware.hms.remote.hbr.PCBasedHbrGroupImageSynchronizer;
import com.vmware.hms.replica.GroupImageManagerImpl;
import com.vmware.hms.replication.ConfigFailureBannedList;
import com.vmware.hms.replication.DatastoreInfoMap;
import com.vmware.hms.replication.DatastoreInfoMapImpl;
import com.vmware.hms.replication.DormantReplicationMonitor;
import com.vmware.hms.replication.GroupSpecValidator;
import com.vmware.hms.replication.HbrServerMonitor;
import com.vmware.hms.replication.PauseOrResumePrimaryWorkflowRepository;
import com.vmware.hms.replication.ReplicationMonitor;
import com.vmware.hms.replication.VmPropertyMonitor;
import com.vmware.hms.replication.capabilities.CapabilitiesCacheImpl;
import com.vmware.hms.replication.capabilities.Capability;
import com.vmware.hms.replication.capabilities.CapabilityProvider;
import com.vmware.hms.replication.capabilities.CapabilityUtils;
import com.vmware.hms.replication.capabilities.DsClusterTargetCapability;
import com.vmware.hms.replication.capabilities.HbrApplianceConfigurationCapability;
import com.vmware.hms.replication.capabilities.ReplicationCapabilities;
import com.vmware.hms.replication.capabilities.ReplicationCapabilitiesResolverImpl;
import com.vmware.hms.replication.capabilities.ScaleOutModeCapability;
import com.vmware.hms.replication.capabilities.SubscriptionLicenseCapability;
import com.vmware.hms.replication.capabilities.VmodlCapabilitiesAdapter;
import com.vmware.hms.replication.capabilities.support.FixedCapabilityProvider;
import com.vmware.hms.replication.sync.ConnectionInfoProviderCached;
import com.vmware.hms.replication.sync.ConnectionInfoProviderImpl;
import com.vmware.hms.replication.sync.ProgressProviderFactory;
import com.vmware.hms.replication.sync.ReplicationSyncManager;
import com.vmware.hms.replication.sync.SyncOpConfig;
import com.vmware.hms.replication.utils.GroupStatusCalculator;
import com.vmware.hms.scaleout.SubscriptionLicenseCacheImpl;
import com.vmware.hms.sdrs.DatastoreTaggingServiceImpl;
import com.vmware.hms.sdrs.MoveCollectionHandler;
import com.vmware.hms.sdrs.MoveCollectionRecordSynchronizer;
import com.vmware.hms.sdrs.entities.DrmInfoProvider;
import com.vmware.hms.sdrs.entities.HbrDiskDrmInfoRepositoryImpl;
import com.vmware.hms.sdrs.entities.HbrVmDrmInfoRepositoryImpl;
import com.vmware.hms.sdrs.entities.MoveCollectionTracker;
import com.vmware.hms.sdrs.entities.VmMoveRepository;
import com.vmware.hms.sdrs.entities.VmMoveRepositoryImpl;
import com.vmware.hms.security.HmsKeyStoreFactory;
import com.vmware.hms.security.HmsThumbprintCache;
import com.vmware.hms.security.HmsThumbprintFactory;
import com.vmware.hms.security.HmsTrustStoreFactory;
import com.vmware.hms.security.SslHelperFactory;
import com.vmware.hms.security.authentication.ClientCertificateHelper;
import com.vmware.hms.security.authentication.SessionManagerImpl;
import com.vmware.hms.security.authentication.SessionManagerInternal;
import com.vmware.hms.security.authentication.UserSessionUtils;
import com.vmware.hms.security.authorization.RoleMonitor;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.server.HmsAdapterServer;
import com.vmware.hms.server.ManagedObjectFactory;
import com.vmware.hms.statistics.StatisticsUpdater;
import com.vmware.hms.statistics.database.DatabaseConfig;
import com.vmware.hms.statistics.database.rrd.RrdConsoleImpl;
import com.vmware.hms.statistics.state.RpoViolationTracker;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.hms.updates.ChangeMonitor;
import com.vmware.hms.updates.PropertyReaderImpl;
import com.vmware.hms.updates.SimpleChangeMonitor;
import com.vmware.hms.updates.persistent.PersistentChangeJournal;
import com.vmware.hms.util.HmsCertificateVerifier;
import com.vmware.hms.util.HmsThreadFactory;
import com.vmware.hms.util.KeystoreSettings;
import com.vmware.hms.util.LocalHmsGuidFactory;
import com.vmware.hms.util.LocalVcGuidFactory;
import com.vmware.hms.util.Log4jThreadConfigurator;
import com.vmware.hms.util.MoRefFactory;
import com.vmware.hms.util.TaskMirrorImpl;
import com.vmware.hms.util.ThreadPoolMonitorScheduler;
import com.vmware.hms.util.ThreadPoolView;
import com.vmware.hms.util.ThreadPoolViewFactory;
import com.vmware.hms.util.VcFaultTranslatorImpl;
import com.vmware.hms.util.executor.DiagnosticContextGenerator;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.util.executor.ShutdownErrorSilencingWrapper;
import com.vmware.hms.util.executor.WaitServerStartedWrapper;
import com.vmware.hms.vib.VibDeployer;
import com.vmware.hms.vib.VlcmComponentDeployerService;
import com.vmware.hms.vmcrypt.VMCryptConfigurerImpl;
import com.vmware.hms.vmcrypt.hks.impl.HostKeyServiceImpl;
import com.vmware.hms.vmcrypt.hks.impl.issue.NkpIssueService;
import com.vmware.hms.watchdog.WatchdogNotificationService;
import com.vmware.jvsl.executors.CallableWrapper;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.executors.WrappingExecutorService;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;
import com.vmware.jvsl.persistence.Repository;
import com.vmware.jvsl.persistence.entities.RepositoryFactory;
import com.vmware.jvsl.persistence.impl.JpaPersistenceContext;
import com.vmware.jvsl.persistence.transaction.TransactionInterceptor;
import com.vmware.jvsl.persistence.transaction.TransactionInterceptorDispatcher;
import com.vmware.jvsl.security.authorization.SessionAuthorizer;
import com.vmware.jvsl.security.authorization.VcPrivilegeSupplier;
import com.vmware.jvsl.security.authorization.VcSessionService;
import com.vmware.jvsl.sessions.db.repository.LocalVcRepository;
import com.vmware.jvsl.sessions.db.repository.impl.LocalServerRepositoryImpl;
import com.vmware.jvsl.sessions.db.repository.impl.LocalVcRepositoryImpl;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.jvsl.util.ChannelExecutor;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.remote.SiteManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.catalina.core.StandardThreadExecutor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;
import org.springframework.context.event.SimpleApplicationEventMulticaster;

/**
 * Spring configuration class.
 */
@Configuration
@EnableSpringConfigured
@Import({HmsConfigConfiguration.class, CisConfiguration.class, EventLogConfiguration.class,
         TaskConfiguration.class, TimeoutEventsConfiguration.class, HmsJobConfiguration.class,
         HmsMoConfiguration.class, VlsiConfiguration.class, VmomiFacadeConfiguration.class,
         ScaleOutEnabledConfiguration.class, ScaleOutDisabledConfiguration.class,
         PhoneHomeCollectorConfiguration.class})
public class HmsConfiguration {

   // SpEL floor on the pool size. The ${} placeholder is substituted first and Integer.max is
   // applied after it, so a property of 3 yields 5 threads and 8 yields 8. The field is filled
   // when Spring populates this configuration object, which happens before
   // hbrConnectionMonitorScheduledThreadPool_backing reads it.
   @Value("#{T(java.lang.Integer).max(5,${hbr-conn-monitor-threadpool-size})}")
   int hbrConnMonitorThreadpoolSize;

   // Same floor of 5 for the ping scheduler; for example, a configured 2 becomes 5. It is read as
   // a field by pingScheduledThreadPool_backing rather than passed as a method parameter, so the
   // value is fixed once per context.
   @Value("#{T(java.lang.Integer).max(5,${hms-ping-threadpool-size})}")
   int hmsPingThreadpoolSize;

   // Several beans have the type WrappingScheduledExecutorService, so the parameter name
   // scheduledThreadPool is what selects the main scheduled wrapper. Renaming the parameter
   // without adding a @Qualifier makes the injection ambiguous and fails startup.
   @Bean
   public DatastoreInfoMapImpl datastoreInfoMap(ServerRegistryHms serverRegistry,
                                                WrappingScheduledExecutorService scheduledThreadPool) {
      return new DatastoreInfoMapImpl(serverRegistry, scheduledThreadPool);
   }

   // Every pool in this class takes its ThreadFactory or fixed pool from this one singleton. Each
   // call passes its own label, so pools differ only in that label and in their size.
   @Bean
   public HmsThreadFactory hmsThreadPoolFactory() {
      return new HmsThreadFactory();
   }

   // General-purpose executor. Each Runnable or Callable handed to it is passed through
   // loggerOpIdConfigurator and tlsConfigurator before it runs on the cached backing pool. Both
   // wrappers are singleton beans, so the same instances serve every wrapping pool in this class.
   // This pool also carries asynchronous event delivery and is handed to LocksManager,
   // RoleMonitor, ManagedObjectContext and ServerRegistryHms.
   @Bean
   public WrappingExecutorService threadPool() {
      return new WrappingExecutorService(threadPool_backing(), new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] { loggerOpIdConfigurator(),
         tlsConfigurator() });
   }

   // A cached pool has no thread cap and reuses idle threads, so a burst of submissions grows it
   // freely. threadPoolMonitorScheduler casts this bean to ThreadPoolExecutor, which holds for
   // Executors.newCachedThreadPool. Replacing it with another kind of ExecutorService would make
   // that cast fail at startup.
   @Bean(name = "threadPool-backing")
   public ExecutorService threadPool_backing() {
      return Executors.newCachedThreadPool(hmsThreadPoolFactory().newFactory("hms-main"));
   }

   // The @Qualifier is required because several ScheduledThreadPoolExecutor beans exist, and its
   // value must match the bean name declared on scheduledThreadPool_backing exactly. Other methods
   // here call scheduledThreadPool(null). The configuration proxy resolves that call to this
   // existing singleton, so the null argument never reaches the constructor.
   @Bean
   public WrappingScheduledExecutorService scheduledThreadPool(
            @Qualifier("scheduledThreadPool-backing") ScheduledThreadPoolExecutor scheduledThreadPool_backing) {
      return new WrappingScheduledExecutorService(scheduledThreadPool_backing, new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // The core size is at least 25: a property of 10 gives 25, and 40 gives 40. A
   // ScheduledThreadPoolExecutor never grows beyond its core size, so this value is the pool's
   // fixed thread count.
   @Bean(name = "scheduledThreadPool-backing")
   public ScheduledThreadPoolExecutor scheduledThreadPool_backing(
            @Value("#{T(java.lang.Integer).max(25,${hms-main-scheduled-threadpool-size})}") int hmsMainScheduledThreadpoolSize) {

      ScheduledThreadPoolExecutor schedExec = new ScheduledThreadPoolExecutor(hmsMainScheduledThreadpoolSize,
               hmsThreadPoolFactory().newFactory("hms-main-scheduled"));
      // Without remove-on-cancel, a cancelled delayed task stays in the work queue until its delay
      // expires. Periodic jobs that are often cancelled and rescheduled would then leave dead
      // entries piling up in the main scheduler's queue.
      schedExec.setRemoveOnCancelPolicy(true);
      return schedExec;
   }

   // The return type is ScheduledExecutorService, matching the wider parameter type in
   // lockManager. That parameter then finds this bean by its method name among the many scheduled
   // executors.
   @Bean
   public ScheduledExecutorService locksManager_scheduledThreadPool(
            @Qualifier("locksManager-scheduledThreadPool-backing") ScheduledExecutorService scheduledThreadPool_backing) {
      return new WrappingScheduledExecutorService(scheduledThreadPool_backing, new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // Sized straight from the property with no floor, unlike the main and HKS pools. A negative
   // value makes the ScheduledThreadPoolExecutor constructor throw IllegalArgumentException, which
   // fails bean creation.
   @Bean(name = "locksManager-scheduledThreadPool-backing")
   public ScheduledThreadPoolExecutor locksManager_scheduledThreadPool_backing(
            @Value("${hms-locksManager-threadpool-size}") int locksManager_threadpool_size) {

      ScheduledThreadPoolExecutor backing = new ScheduledThreadPoolExecutor(locksManager_threadpool_size,
               hmsThreadPoolFactory().newFactory("locksManager-scheduled"));
      // Remove-on-cancel is set for the same reason as on the main scheduler: cancelled
      // lock-related delayed tasks leave the queue at once instead of waiting out their delay.
      backing.setRemoveOnCancelPolicy(true);
      return backing;
   }

   // HKS tasks go through the same logging and TLS wrappers as the main pools. hostKeyService
   // receives this wrapper through its parameter name hksScheduledThreadPool.
   @Bean
   public WrappingScheduledExecutorService hksScheduledThreadPool(
            @Qualifier("hksScheduledThreadPool-backing") ScheduledThreadPoolExecutor hksScheduledThreadPool_backing) {
      return new WrappingScheduledExecutorService(hksScheduledThreadPool_backing, new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // Floor of 5 threads; for example, a configured 1 gives 5. Unlike the main and lock-manager
   // schedulers, remove-on-cancel is left at the JDK default here.
   @Bean(name = "hksScheduledThreadPool-backing")
   public ScheduledThreadPoolExecutor hksScheduledThreadPool_backing(
            @Value("#{T(java.lang.Integer).max(5,${hks-threadpool-size})}") int hksThreadpoolSize) {

      return new ScheduledThreadPoolExecutor(hksThreadpoolSize, hmsThreadPoolFactory().newFactory("hks"));
   }

   // Metrics scheduler. ServerRegistryHms receives it through the call
   // hbrMetricsScheduledThreadPool(null), which the proxy resolves to this singleton.
   @Bean
   public WrappingScheduledExecutorService hbrMetricsScheduledThreadPool(
            @Qualifier("hbrMetricsScheduledThreadPoolBacking") ScheduledThreadPoolExecutor backing) {
      return new WrappingScheduledExecutorService(backing, new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // Sized from hks-threadpool-size, the same key and the same floor of 5 as the HKS pool.
   // Changing that property therefore resizes both schedulers, and only the thread-factory label
   // tells the two apart.
   @Bean(name = "hbrMetricsScheduledThreadPoolBacking")
   public ScheduledThreadPoolExecutor hbrMetricsScheduledThreadPool_backing(
            @Value("#{T(java.lang.Integer).max(5,${hks-threadpool-size})}") int hksThreadpoolSize) {

      return new ScheduledThreadPoolExecutor(hksThreadpoolSize,
               hmsThreadPoolFactory().newFactory("hbr-metrics"));
   }

   // Takes no parameters. The backing comes from a direct call to the proxied backing method,
   // which returns the same instance that threadPoolMonitorScheduler reports under
   // "hbr-conn-monitor-scheduled".
   @Bean
   public WrappingScheduledExecutorService hbrConnectionMonitorScheduledThreadPool() {
      return new WrappingScheduledExecutorService(hbrConnectionMonitorScheduledThreadPool_backing(),
               new RunnableWrapper[] { loggerOpIdConfigurator(), tlsConfigurator() },
               new CallableWrapper[] { loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // The size comes from the hbrConnMonitorThreadpoolSize field rather than a method parameter.
   // This works because @Value fields on the configuration object are populated before any of its
   // @Bean methods run.
   @Bean(name = "hbrConnectionMonitorScheduledThreadPool-backing")
   public ScheduledThreadPoolExecutor hbrConnectionMonitorScheduledThreadPool_backing() {

      return new ScheduledThreadPoolExecutor(hbrConnMonitorThreadpoolSize, hmsThreadPoolFactory()
               .newFactory("hbr-conn-monitor-scheduled"));
   }

   // Built the same way as the connection-monitor pool: no parameters, a proxied call for the
   // backing, and the standard logging and TLS wrappers.
   @Bean
   public WrappingScheduledExecutorService pingScheduledThreadPool() {
      return new WrappingScheduledExecutorService(pingScheduledThreadPool_backing(),
               new RunnableWrapper[] { loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] {
                  loggerOpIdConfigurator(), tlsConfigurator() });
   }

   // The size comes from the hmsPingThreadpoolSize field, so it is at least 5. This instance is
   // also placed in the monitor map under "hms-ping-scheduled".
   @Bean(name = "pingScheduledThreadPool-backing")
   public ScheduledThreadPoolExecutor pingScheduledThreadPool_backing() {

      return new ScheduledThreadPoolExecutor(hmsPingThreadpoolSize, hmsThreadPoolFactory()
               .newFactory("hms-ping-scheduled"));
   }

   // Executor for client-side calls, passed to ServerRegistryHms and HbrSynchronizer. It shares
   // wrapper instances with hms-main but has its own cached backing pool and thread label.
   @Bean
   public WrappingExecutorService vlsiClientThreadPool() {
      return new WrappingExecutorService(vlsiClientThreadPool_backing(), new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] { loggerOpIdConfigurator(),
         tlsConfigurator() });
   }

   // Like threadPool-backing, this is a cached pool that threadPoolMonitorScheduler casts to
   // ThreadPoolExecutor. It must therefore stay a ThreadPoolExecutor subtype.
   @Bean(name = "vlsiClientThreadPool-backing")
   public ExecutorService vlsiClientThreadPool_backing() {
      return Executors.newCachedThreadPool(hmsThreadPoolFactory().newFactory("hms-vlsi-client"));
   }

   // Poller tasks pass through diagnosticContextGenerator in place of tlsConfigurator. Unlike
   // hms-main tasks, they do not go through the TLS-preserving wrapper.
   @Bean
   public WrappingScheduledExecutorService propertyCollectorManagerPollerThreadPool(
            @Qualifier("propertyCollectorManagerPollerThreadPool-backing") ScheduledThreadPoolExecutor propertyCollectorManagerPollerThreadPool_backing) {
      return new WrappingScheduledExecutorService(
               propertyCollectorManagerPollerThreadPool_backing,
               new RunnableWrapper[] { loggerOpIdConfigurator(), diagnosticContextGenerator() },
               new CallableWrapper[] { loggerOpIdConfigurator(), diagnosticContextGenerator() });
   }

   // Sized directly from the property with no floor. The bean name carries the "-backing" suffix
   // that both the wrapper's @Qualifier and threadPoolMonitorScheduler's @Qualifier refer to.
   @Bean(name = "propertyCollectorManagerPollerThreadPool-backing")
   public ScheduledThreadPoolExecutor propertyCollectorManagerPollerThreadPool_backing(
            @Value("${hms-pcm-pcPoller-threadpool-size}") int hms_pcm_pcPoller_threadpool_size) {
      return new ScheduledThreadPoolExecutor(hms_pcm_pcPoller_threadpool_size, hmsThreadPoolFactory()
               .newFactory("hms-pcm-poller"));
   }

   // Fixed-size pool from HmsThreadFactory. The declared type ThreadPoolExecutor lets
   // threadPoolMonitorScheduler take it by qualifier and build a view without a cast.
   @Bean(name = "propertyCollectorManagerUpdateHandlerThreadPool-backing")
   public ThreadPoolExecutor propertyCollectorManagerUpdateHandlerThreadPool_backing(
            @Value("${hms-pcm-pcUpdateHandler-threadpool-size}") int hms_pcm_pcUpdateHandler_threadpool_size) {
      return hmsThreadPoolFactory()
               .newFixedThreadPool("hms-pcm-updatehandler",
                        hms_pcm_pcUpdateHandler_threadpool_size, 60000L);
   }

   // Runnables, but not Callables, also pass through a ShutdownErrorSilencingWrapper created here
   // rather than as a bean, so that wrapper belongs to this pool alone. The parameter name differs
   // from the backing bean's name, so the @Qualifier by itself selects the backing. Monitors
   // inject this wrapper as a plain Executor through the parameter name
   // propertyCollectorManagerUpdateHandlerThreadPool.
   @Bean
   public WrappingExecutorService propertyCollectorManagerUpdateHandlerThreadPool(
            @Qualifier("propertyCollectorManagerUpdateHandlerThreadPool-backing") ExecutorService propertyCollectorManagerDispatcherThreadPool_backing) {
      return new WrappingExecutorService(propertyCollectorManagerDispatcherThreadPool_backing,
               new RunnableWrapper[] { new ShutdownErrorSilencingWrapper(), loggerOpIdConfigurator(),
                  diagnosticContextGenerator() }, new CallableWrapper[] { loggerOpIdConfigurator(),
                  diagnosticContextGenerator() });
   }

   // Sync-progress scheduler with the standard logging and TLS wrappers. Its backing is also
   // tracked by the thread-pool monitor under "hms-sync-progress".
   @Bean
   public WrappingScheduledExecutorService syncProgressThreadPool(
            @Qualifier("syncProgressThreadPool-backing") ScheduledThreadPoolExecutor syncProgressThreadPool_backing) {
      return new WrappingScheduledExecutorService(syncProgressThreadPool_backing, new RunnableWrapper[] {
         loggerOpIdConfigurator(), tlsConfigurator() }, new CallableWrapper[] { loggerOpIdConfigurator(),
         tlsConfigurator() });
   }

   // Sized straight from the property. The bean name must match both @Qualifier references to
   // "syncProgressThreadPool-backing".
   @Bean(name = "syncProgressThreadPool-backing")
   public ScheduledThreadPoolExecutor syncProgressThreadPool_backing(
            @Value("${hms-syncprogress-threadpool-size}") int hms_syncprogress_threadpool_size) {
      return new ScheduledThreadPoolExecutor(hms_syncprogress_threadpool_size, hmsThreadPoolFactory()
               .newFactory("hms-sync-progress"));
   }

   // Adds waitServerStartedWrapper to both wrapper chains, after the logging and TLS wrappers.
   // Host-at-HBR configuration tasks therefore pass through a wrapper that none of the other pools
   // in this class use.
   @Bean
   public WrappingExecutorService configHostAtHbrThreadPool(
            @Qualifier("configHostAtHbrThreadPool-backing") ThreadPoolExecutor configHostAtHbrThreadPool_backing) {

      return new WrappingExecutorService(configHostAtHbrThreadPool_backing,
               new RunnableWrapper[] {loggerOpIdConfigurator(), tlsConfigurator(), waitServerStartedWrapper()},
               new CallableWrapper[] {loggerOpIdConfigurator(), tlsConfigurator(), waitServerStartedWrapper()});
   }

   // Fixed-size pool from HmsThreadFactory. Its ThreadPoolExecutor type is what the monitor's
   // qualifier-based parameter expects.
   @Bean(name = "configHostAtHbrThreadPool-backing")
   public ThreadPoolExecutor configHostAtHbrThreadPool_backing(
            @Value("${hms-config-host-at-hbr-threadpool-size}") int hms_config_host_at_hbr_threadpool_size) {
      return hmsThreadPoolFactory().newFixedThreadPool("hms-config-host-at-hbr",
               hms_config_host_at_hbr_threadpool_size, 60000L);
   }

   // The parameter name configHostAtHbrThreadPool selects that wrapper among the
   // WrappingExecutorService beans. Work sent through the ChannelExecutor therefore passes through
   // the full three-wrapper chain.
   @Bean
   public ChannelExecutor configHostAtHbrChannelExecutor(WrappingExecutorService configHostAtHbrThreadPool) {
      return new ChannelExecutor(configHostAtHbrThreadPool);
   }

   @Bean
   public WaitServerStartedWrapper waitServerStartedWrapper() {
      return new WaitServerStartedWrapper();
   }

   @Bean
   public TlsPreservingWrapper tlsConfigurator() {
      return new TlsPreservingWrapper();
   }

   // The proxy runs this body once, so a single LoggerOpIdConfigurator with a single
   // Log4jThreadConfigurator is shared by every wrapper array and by vmWaitingListConsumer.
   @Bean
   public LoggerOpIdConfigurator loggerOpIdConfigurator() {
      return new LoggerOpIdConfigurator(new Log4jThreadConfigurator());
   }

   @Bean
   public DiagnosticContextGenerator diagnosticContextGenerator() {
      return new DiagnosticContextGenerator();
   }

   @Bean
   public VMCryptConfigurerImpl vmcryptConfigurer() {
      return new VMCryptConfigurerImpl();
   }

   // ServerRegistryHms is built only after hmsVmodlContext and selfPairingChecker exist, an order
   // that injection alone would not force because neither is a parameter. Most executors, the
   // thumbprint cache, the thumbprint string and the change monitor come from direct calls, which
   // the proxy turns into shared singletons. If hmsThumbprint() throws one of the declared
   // exceptions, this bean cannot be created and the context does not start.
   @Bean
   @DependsOn({ "hmsVmodlContext", "selfPairingChecker" })
   public ServerRegistryHms serverRegistry(@Value("${hms-usessl}") boolean useSsl,
                                           SslHelperFactory sslHelperFactory,
                                           WrappingScheduledExecutorService propertyCollectorManagerPollerThreadPool,
                                           WrappingExecutorService propertyCollectorManagerUpdateHandlerThreadPool,
                                           SessionManagerInternal hmsSessionManager,
                                           @Value("${hbrsrvuw-metrics-poll-interval-millis}") long hbrsrvuwMetricsPollIntervalMillis)
         throws CertificateEncodingException, KeyStoreException, NoSuchAlgorithmException {
      return new ServerRegistryHms(threadPool(), scheduledThreadPool(null), vlsiClientThreadPool(),
               propertyCollectorManagerPollerThreadPool, propertyCollectorManagerUpdateHandlerThreadPool, hmsSessionManager
               , localServerRepository(), useSsl, sslHelperFactory, hmsThumbprintCache(),
               hmsThumbprint(), changeMonitor(), hmsSessionManager,
                       hbrMetricsScheduledThreadPool(null), hbrsrvuwMetricsPollIntervalMillis);
   }

   @Bean
   public HbrService hbrService() {
      return new HbrService();
   }

   @Bean
   public RrdConsoleImpl statisticsRrd() {
      return new RrdConsoleImpl();
   }

   // DatabaseConfig receives the shared RrdConsoleImpl through statisticsRrd(), so it works with
   // the same console instance as the rest of the context. The interval, folder and extension are
   // passed positionally from three properties.
   @Bean
   public DatabaseConfig statisticsDatabaseConfig(
            @Value("${rrd-updater-interval}") int rrd_updater_interval,
            @Value("${rrd-home-folder}") String rrd_home_folder,
            @Value("${rrd-table-extension}") String rrd_table_extension) {
      return new DatabaseConfig(rrd_updater_interval, rrd_home_folder, statisticsRrd(), rrd_table_extension);
   }

   @Bean
   public RpoViolationTracker rpoViolatedTracker() {
      return new RpoViolationTracker();
   }

   @Bean
   public StatisticsUpdater statisticsUpdater() {
      return new StatisticsUpdater();
   }

   // The LocksManager parameter is named lockManager, matching the lockManager bean. The executor
   // and change monitor come from proxied calls and are the same instances ServerRegistryHms
   // holds.
   @Bean
   public ManagedObjectContext moContext(ServerRegistryHms serverRegistry, SessionManagerImpl hmsSessionManagerVlsi,
                                         @Value("${hms-server-uuid}") String hms_server_uuid,
                                         LocksManager lockManager) {
      return new ManagedObjectContext(serverRegistry, threadPool(), hmsSessionManagerVlsi, lockManager,
               changeMonitor(), hms_server_uuid);
   }

   @Bean
   public ReplicationMonitor replicationMonitor(ServerRegistryHms serverRegistry) {
      return new ReplicationMonitor(serverRegistry);
   }

   // The plain Executor parameter is matched by its name to the property-collector update-handler
   // wrapper. VM property updates therefore run on that wrapper's pool, through its
   // shutdown-silencing, logging and diagnostic wrappers.
   @Bean
   public VmPropertyMonitor vmPropertyMonitor(ServerRegistryHms serverRegistry, LocksManager lockManager,
                                              Executor propertyCollectorManagerUpdateHandlerThreadPool) {
      return new VmPropertyMonitor(serverRegistry, lockManager, propertyCollectorManagerUpdateHandlerThreadPool);
   }

   @Bean
   public VmFolderRepository vmFolderRepository() {
      return new VmFolderRepository();
   }

   @Bean
   public DormantReplicationMonitor dormantReplicationMonitor() {
      return new DormantReplicationMonitor();
   }

   @Bean
   public ConfigHostAtHbrTasksCalculator configHostAtHbrTasksCalculator() {
      return new ConfigHostAtHbrTasksCalculator();
   }

   @Bean
   public EnableHostAtHbrTaskRunner enableHostAtHbrTaskRunner() {
      return new EnableHostAtHbrTaskRunner();
   }

   @Bean
   public RemoveHostFromHbrTaskRunner removeHostFromHbrTaskRunner() {
      return new RemoveHostFromHbrTaskRunner();
   }

   @Bean
   public RemoveHbrThumbprintFromHostTaskRunner removeHbrThumbprintFromHostTaskRunner() {
      return new RemoveHbrThumbprintFromHostTaskRunner();
   }

   @Bean
   public EnableHostOnHbrTaskSchedulerImpl enableHostOnHbrTaskScheduler() {
      return new EnableHostOnHbrTaskSchedulerImpl();
   }

   @Bean
   public HbrRegistrationHostManagerImpl hbrRegistrationHostManager() {
      return new HbrRegistrationHostManagerImpl();
   }

   @Bean
   public HostInventoryManagerImpl hostInventoryManager() {
      return new HostInventoryManagerImpl();
   }

   @Bean
   public SslThumbprintDataListener sslThumbprintDataListener() {
      return new SslThumbprintDataListener();
   }

   // The HostInventoryManagerImpl passed in is the singleton from hostInventoryManager(). The same
   // instance is what hbrDatastoreInventoryMonitor waits for and what hostKeyService receives.
   @Bean
   public HostInventoryMonitor hostInventoryMonitor(ServerRegistryHms serverRegistry, HbrsrvuwMonitor hbrsrvuwMonitor) {
      return new HostInventoryMonitor(serverRegistry, hostInventoryManager());
   }


   @Bean
   public VmInventoryMonitor vmInventoryMonitor(ServerRegistryHms serverRegistry,
                                                VmActionMemoryStorage vmActionMemoryStorage) {
      return new VmInventoryMonitor(serverRegistry, vmActionMemoryStorage);
    }

   @Bean
   public VmFolderMonitor vmFolderMonitor(ServerRegistryHms serverRegistry) {
      // vmFolderRepository() resolves to the singleton VmFolderRepository bean, so the monitor
      // writes to the instance that other beans can inject.
      return new VmFolderMonitor(serverRegistry, vmFolderRepository());
   }

   @Bean
   public RoleMonitor roleMonitor(ServerRegistryHms serverRegistry, VcPrivilegeSupplier vcPrivilegeSupplier) {
      return new RoleMonitor(serverRegistry, vcPrivilegeSupplier, threadPool());
   }

   @Bean
   public HbrServerMonitor hbrServerMonitor(GroupFactory groupFactory) {
      return new HbrServerMonitor(groupFactory, 30000L);
   }

   // @DependsOn makes the container create hostInventoryManager before this monitor, although the
   // manager is not passed to its constructor. The monitor itself only receives the hms-main
   // wrapper.
   @Bean
   @DependsOn({"hostInventoryManager"})
   public HbrDatastoreInventoryMonitor hbrDatastoreInventoryMonitor() {
      return new HbrDatastoreInventoryMonitor(threadPool());
   }

   // Every parameter is resolved by type or by name. The Executor named
   // propertyCollectorManagerUpdateHandlerThreadPool is the update-handler wrapper, and
   // lockManager is the shared LocksManager.
   @Bean
   public LocalVcMonitor localVcMonitor(ServerRegistryHms serverRegistry,
                                        HmsLocalServerRepository localServerRepository,
                                        LocalVcRepository localVcRepository,
                                        HmsServerRepository hmsServerRepository,
                                        EventService eventService,
                                        LocksManager lockManager,
                                        Executor propertyCollectorManagerUpdateHandlerThreadPool) {
      return new LocalVcMonitor(serverRegistry, localServerRepository, localVcRepository, hmsServerRepository,
            eventService, lockManager, propertyCollectorManagerUpdateHandlerThreadPool);
   }

   // Uses the client-call pool and the shared change monitor. issueCalcProcessor and
   // vmWaitingListConsumer declare @DependsOn on this bean, so it is created before either of
   // them.
   @Bean
   public HbrSynchronizer hbrSynchronizer(ServerRegistryHms serverRegistry, SslHelperFactory sslHelperFactory,
                                          @Value("${hms-extension-key}") String hmsExtensionKey) {
      return new HbrSynchronizer(serverRegistry, vlsiClientThreadPool(), sslHelperFactory, changeMonitor(), hmsExtensionKey);
   }

   // Both timeouts come from properties with no floor. The hms-main wrapper comes from a proxied
   // call, and the lock scheduler is chosen by the parameter name
   // locksManager_scheduledThreadPool.
   @Bean
   public LocksManager lockManager(
            @Value("${hms-default-lock-timeout}") long hms_default_lock_timeout,
            @Value("${hms-default-async-lock-timeout}") long hms_default_async_lock_timeout,
            ScheduledExecutorService locksManager_scheduledThreadPool) {
      return new LocksManager(hms_default_lock_timeout, hms_default_async_lock_timeout, threadPool(),
               locksManager_scheduledThreadPool);
   }

   @Bean
   public SslHelperFactory sslHelperFactory(@Value("${hms-keystore-password}") String hms_keystore_password,
                                            @Value("${hms-truststore-password}") String hms_truststore_password) {
      return new SslHelperFactory(hms_keystore_password, hms_truststore_password);
   }

   // Delegates to the keyStoreFactory singleton. Any exception propagates out of bean creation and
   // stops context startup.
   @Bean
   public KeyStore hmsKeyStore(@Value("${hms-keystore-password}") String hms_keystore_password)
         throws Exception {
      return keyStoreFactory().createKeyStore(hms_keystore_password);
   }

   // The trust_jre_ca flag is handed to createTrustStore unchanged together with the truststore
   // password.
   @Bean
   public KeyStore hmsTrustStore(@Value("${hms-truststore-password}") String hms_truststore_password,
                                 @Value("${trust-jre-ca}") boolean trust_jre_ca) throws Exception {
      return trustStoreFactory().createTrustStore(hms_truststore_password, trust_jre_ca);
   }

   @Bean
   public HmsKeyStoreFactory keyStoreFactory() {
      return new HmsKeyStoreFactory();
   }

   // The same configured password is passed both as the keystore password and as the key password,
   // with the fixed alias "jetty". The location comes from the static
   // HmsKeyStoreFactory.getKeyStoreLocation, not from the hmsKeyStore bean.
   @Bean
   public KeystoreSettings hmsKeystoreSettings(@Value("${hms-keystore-password}") String hms_keystore_password) {
      String keystoreLocation = HmsKeyStoreFactory.getKeyStoreLocation();
      String keystorePass = hms_keystore_password;
      String alias = "jetty";
      return new KeystoreSettings(keystoreLocation, keystorePass, keystorePass, alias, null);
   }

   @Bean
   public HmsTrustStoreFactory trustStoreFactory() {
      return new HmsTrustStoreFactory();
   }

   // The cache is created only after selfPairingChecker and receives the HMS server, HBR server
   // and local VC repositories through proxied calls, so it shares them with every other consumer.
   @Bean
   @DependsOn({ "selfPairingChecker" })
   public HmsThumbprintCache hmsThumbprintCache() {
      return new HmsThumbprintCache(hmsServerRepository(), hbrServerRepository(), localVcRepository());
   }

   // @DependsOn hmsKeyStore makes the keystore bean exist before this factory is created. The
   // factory is then used by hmsThumbprint().
   @Bean
   @DependsOn({ "hmsKeyStore" })
   public HmsThumbprintFactory hmsThumbprintFactory() {
      return new HmsThumbprintFactory();
   }

   // Exposes the thumbprint as a plain String bean. Since other String beans exist here
   // (lwdProtocolVersion), it can only be injected unambiguously by its name.
   @Bean
   public String hmsThumbprint() throws CertificateEncodingException, KeyStoreException, NoSuchAlgorithmException {
      return hmsThumbprintFactory().getObject();
   }

   // Created after hbrSynchronizer. The processor's task wrappers are logging and diagnostic
   // context only, without the TLS wrapper that the scheduled pool it runs on adds.
   @Bean
   @DependsOn({ "hbrSynchronizer" })
   public IssueCalcProcessor issueCalcProcessor(ManagedObjectFactory hmsManagedObjectFactory,
                                                LocksManager lockManager,
                                                WrappingScheduledExecutorService scheduledThreadPool) {
      return new IssueCalcProcessor(100, 1, scheduledThreadPool, hmsManagedObjectFactory, lockManager,
            new RunnableWrapper[] { loggerOpIdConfigurator(), diagnosticContextGenerator()});
   }

   @Bean
   public PersistentChangeJournal changeJournal() {
      return new PersistentChangeJournal();
   }

   // Wraps the persistent journal in a SimpleChangeMonitor. That single instance is handed to
   // ServerRegistryHms, ManagedObjectContext and HbrSynchronizer through proxied calls.
   @Bean
   public ChangeMonitor changeMonitor() {
      return new SimpleChangeMonitor(changeJournal());
   }

   @Bean
   public PropertyReaderImpl propertyReader(HmsAdapterServer adapterServer, SessionAuthorizer hmsAuthorizer) {
      return new PropertyReaderImpl(adapterServer, hmsAuthorizer);
   }

   @Bean
   public HbrReplicationAddressMonitorStarter hbrReplicationAddressMonitorStarter(ServerRegistryHms serverRegistry,
                                                                                  LocksManager lockManager,
                                                                                  Executor propertyCollectorManagerUpdateHandlerThreadPool) {
      return new HbrReplicationAddressMonitorStarter(threadPool(), serverRegistry, lockManager,
         propertyCollectorManagerUpdateHandlerThreadPool);
   }

   // The raw backing executors are taken by @Qualifier because they share types with one another.
   // The web pool is Tomcat's StandardThreadExecutor, found by type. The main, ping,
   // connection-monitor and client backings are not parameters and are obtained by proxied calls
   // in the body instead.
   @Bean
   public ThreadPoolMonitorScheduler threadPoolMonitorScheduler(
            // server
            StandardThreadExecutor webPool,
            @Qualifier("incomingEventHandlerThreadPool-backing") ThreadPoolExecutor incomingEventHandlerThreadPool_backing,
            // hmsmain scheduled
            @Qualifier("scheduledThreadPool-backing") ScheduledThreadPoolExecutor scheduledThreadPool_backing,
            // hmslock scheduled
            @Qualifier("locksManager-scheduledThreadPool-backing") ScheduledThreadPoolExecutor locksManager_scheduledThreadPool_backing,
            // pcm poll scheduled
            @Qualifier("propertyCollectorManagerPollerThreadPool-backing") ScheduledThreadPoolExecutor propertyCollectorManagerPollerThreadPool_backing,
            // pcm
            @Qualifier("propertyCollectorManagerUpdateHandlerThreadPool-backing") ThreadPoolExecutor propertyCollectorManagerUpdateHandlerThreadPool_backing,
            // sync progress service
            @Qualifier("syncProgressThreadPool-backing") ScheduledThreadPoolExecutor syncProgressThreadPool_backing,
            // hbr config
            @Qualifier("configHostAtHbrThreadPool-backing") ThreadPoolExecutor configHostAtHbrThreadPool_backing) {

      // Maps a reporting label to a view of each pool. Several labels differ from the pools'
      // thread-factory labels: "hms-locksManager-scheduled" against "locksManager-scheduled", and
      // "hms-pcm-handler" against "hms-pcm-updatehandler". Because this is a HashMap, putting a
      // second view under an existing key would silently replace the first.
      Map<String, ThreadPoolView> executorsMap = new HashMap<String, ThreadPoolView>();
      // The cast holds only because threadPool_backing is built with
      // Executors.newCachedThreadPool, which returns a ThreadPoolExecutor.
      executorsMap.put("hms-main", ThreadPoolViewFactory.getView((ThreadPoolExecutor) threadPool_backing()));
      executorsMap.put("hms-main-scheduled", ThreadPoolViewFactory.getView(scheduledThreadPool_backing));
      executorsMap.put("hms-ping-scheduled", ThreadPoolViewFactory.getView(pingScheduledThreadPool_backing()));
      executorsMap.put("hbr-conn-monitor-scheduled",
               ThreadPoolViewFactory.getView(hbrConnectionMonitorScheduledThreadPool_backing()));
      executorsMap.put("hms-locksManager-scheduled",
               ThreadPoolViewFactory.getView(locksManager_scheduledThreadPool_backing));
      executorsMap.put("hms-vlsi-server", ThreadPoolViewFactory.getView(webPool));
      executorsMap.put("hms-vlsi-client",
               ThreadPoolViewFactory.getView((ThreadPoolExecutor) vlsiClientThreadPool_backing()));
      executorsMap.put("hms-pcm-poller",
               ThreadPoolViewFactory.getView(propertyCollectorManagerPollerThreadPool_backing));
      executorsMap.put("hms-pcm-handler",
               ThreadPoolViewFactory.getView(propertyCollectorManagerUpdateHandlerThreadPool_backing));
      executorsMap.put("hms-incoming-eventhandler",
               ThreadPoolViewFactory.getView(incomingEventHandlerThreadPool_backing));
      executorsMap.put("hms-sync-progress", ThreadPoolViewFactory.getView(syncProgressThreadPool_backing));
      executorsMap.put("hms-config-host-at-hbr", ThreadPoolViewFactory.getView(configHostAtHbrThreadPool_backing));

      // The monitor gets its own one-thread scheduler created inline rather than as a bean. That
      // scheduler is therefore not subject to Spring's inferred shutdown and is not one of the
      // views it reports.
      return new ThreadPoolMonitorScheduler(executorsMap, new ScheduledThreadPoolExecutor(1,
               hmsThreadPoolFactory().newFactory("hms-thread-monitor")), 60, 60);
   }

   // #{...} without ${} is a SpEL bean reference. The value is the bean named
   // newestHmsSdrsVmodlVersionNamespace, not a property.
   @Bean
   public HmsTaskManager hmsTaskManager(@Value("#{newestHmsSdrsVmodlVersionNamespace}") String hmsSdrsVmodlVersionNamespace) {
      return new HmsTaskManager(hmsSdrsVmodlVersionNamespace);
   }

   @Bean
   public TaskMirrorImpl taskMirror(@Value("${hms-extension-key}") String hmsExtensionKey) {
      return new TaskMirrorImpl(hmsExtensionKey);
   }

   @Bean
   public VcFaultTranslatorImpl vcFaultTranslator(@Value("${hms-extension-key}") String hmsExtensionKey) {
      return new VcFaultTranslatorImpl(hmsExtensionKey);
   }

   @Bean
   public VcSessionService sessionChecker() {
      return new VcSessionService();
   }

   @Bean
   public ClientCertificateHelper clientCertHelper() {
      return new ClientCertificateHelper();
   }

   // Builds a fixed-size list of 17 repositories from this class plus the injected
   // outgoingEventLogRepository, 18 in all. Repositories not named here, such as diskRepository,
   // are not part of it.
   @Bean
   public RepositoryFactory repositoryFactory(Repository outgoingEventLogRepository) {
      return new RepositoryFactory(Arrays.asList(new Repository[] { primaryVirtualMachineRepository(),
         secondaryVirtualMachineRepository(),
         networkMappingsRepository(),
         faultRepository(),
         hmsTaskRepository(),
         primaryGroupRepository(),
         secondaryGroupRepository(),
         outgoingEventLogRepository,
         hmsServerRepository(),
         hbrServerRepository(),
         issueRepository(),
         primaryGroupExtendedInfoRepository(),
         secondaryGroupExtendedInfoRepository(),
         primaryGroupTabularInfoRepository(),
         secondaryGroupTabularInfoRepository(),
         hbrServerInfoRepository(),
         vcVmReplicationTagRepository(),
         groupRepository()}));
   }

   @Bean
   public JpaPersistenceContext persistenceContext() {
      return new JpaPersistenceContext();
   }

   // Spring calls initContainerEntityManager after construction and injection, before the
   // repository is handed to any consumer. The raw return type lets the generic constructor take
   // the entity class directly.
   @Bean(initMethod = "initContainerEntityManager")
   public GroupRepositoryImpl groupRepository() {
      return new GroupRepositoryImpl<GroupEntity>(GroupEntity.class);
   }

   // Same init-method pattern as groupRepository, with VirtualMachineEntity as the entity class.
   @Bean(initMethod = "initContainerEntityManager")
   public VirtualMachineRepositoryImpl virtualMachineRepository() {
      return new VirtualMachineRepositoryImpl<VirtualMachineEntity>(VirtualMachineEntity.class);
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PrimaryGroupRepositoryImpl primaryGroupRepository() {
      return new PrimaryGroupRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SecondaryGroupRepositoryImpl secondaryGroupRepository() {
      return new SecondaryGroupRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PrimaryGroupExtendedInfoRepositoryImpl primaryGroupExtendedInfoRepository() {
      return new PrimaryGroupExtendedInfoRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SecondaryGroupExtendedInfoRepositoryImpl secondaryGroupExtendedInfoRepository() {
      return new SecondaryGroupExtendedInfoRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PrimaryGroupTabularInfoRepositoryImpl primaryGroupTabularInfoRepository() {
      return new PrimaryGroupTabularInfoRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SecondaryGroupTabularInfoRepositoryImpl secondaryGroupTabularInfoRepository() {
      return new SecondaryGroupTabularInfoRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public FaultRepositoryImpl faultRepository() {
      return new FaultRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public ChangeRecordRepositoryImpl changeRecordRepository() {
      return new ChangeRecordRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PendingChangeRecordRepositoryImpl pendingChangeRecordRepository() {
      return new PendingChangeRecordRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public DatastoreMappingRepositoryImpl datastoreMappingRepository() {
      return new DatastoreMappingRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public DiskRepositoryImpl diskRepository() {
      return new DiskRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public EventMonitorRepositoryImpl eventMonitorRepository() {
      return new EventMonitorRepositoryImpl();
   }

   // Comes from the inmemory package and is registered without initContainerEntityManager. The
   // same holds for issueCalcRequestRepository and primaryGroupInstanceRepository.
   @Bean
   public GroupInstanceRepositoryImpl groupInstanceRepository() {
      return new GroupInstanceRepositoryImpl();
   }


   @Bean(initMethod = "initContainerEntityManager")
   public HbrDiskRepositoryImpl hbrDiskRepository() {
      return new HbrDiskRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HbrServerRepositoryImpl hbrServerRepository() {
      return new HbrServerRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HmsLocalServerRepositoryImpl hmsLocalServerRepository() {
      return new HmsLocalServerRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HmsServerRepositoryImpl hmsServerRepository() {
      return new HmsServerRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HmsTaskRepositoryImpl hmsTaskRepository() {
      return new HmsTaskRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HostRepositoryImpl hostRepository() {
      return new HostRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HbrHostRepositoryImpl hbrHostRepository() {
      return new HbrHostRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PrimaryVirtualMachineRepositoryImpl primaryVirtualMachineRepository() {
      return new PrimaryVirtualMachineRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PrivilegeRepositoryImpl privilegeRepository() {
      return new PrivilegeRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SecondaryVirtualMachineRepositoryImpl secondaryVirtualMachineRepository() {
      return new SecondaryVirtualMachineRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SupportBundleInfoHmsRepositoryImpl supportBundleInfoHmsRepository() {
      return new SupportBundleInfoHmsRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SupportBundleInfoHbrRepositoryImpl supportBundleInfoHbrRepository() {
      return new SupportBundleInfoHbrRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public UserRepositoryImpl userRepository() {
      return new UserRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public LocalServerRepositoryImpl localServerRepository() {
      return new LocalServerRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public LocalVcRepositoryImpl localVcRepository() {
      return new LocalVcRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public IssueRepositoryImpl issueRepository() {
      return new IssueRepositoryImpl();
   }

   @Bean
   public IssueCalcRequestRepositoryImpl issueCalcRequestRepository() {
      return new IssueCalcRequestRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HbrServerInfoRepositoryImpl hbrServerInfoRepository() {
      return new HbrServerInfoRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public GroupRetentionPolicyTierRepositoryImpl groupRetentionPolicyTierRepository() {
      return new GroupRetentionPolicyTierRepositoryImpl();
   }

   @Bean
   public PrimaryGroupInstanceRepositoryImpl primaryGroupInstanceRepository() {
      return new PrimaryGroupInstanceRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public MirroredTaskRepositoryImpl mirroredTaskInfoRepository() {
      return new MirroredTaskRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public VmMoveRepositoryImpl vmMoveRepository() {
      return new VmMoveRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public VcVmReplicationTagRepositoryImpl vcVmReplicationTagRepository() {
      return new VcVmReplicationTagRepositoryImpl();
   }

   // Registered without an init method, unlike the JPA repositories nearby, so Spring calls
   // nothing on it after construction.
   @Bean
   public HbrVmDrmInfoRepositoryImpl hbrVmDrmInfoRepository() {
      return new HbrVmDrmInfoRepositoryImpl();
   }

   @Bean
   public HbrDiskDrmInfoRepositoryImpl hbrDiskDrmInfoRepository() {
      return new HbrDiskDrmInfoRepositoryImpl();
   }

   @Bean
   public LwdTrafficStorage lwdTrafficStorage() {
      return new LwdTrafficStorage();
   }

   @Bean
   public HbrReplicationsStateProvider hbrReplicationsStateProvider() {
      return new HbrReplicationsStateProvider();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public GroupImagePersistentRepositoryImpl groupImagePersistentRepository() {
      return new GroupImagePersistentRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public SourceVmNicRepositoryImpl sourceVmNicRepository() {
      return new SourceVmNicRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public RecoveryVmNicRepositoryImpl recoveryVmNicRepository() {
      return new RecoveryVmNicRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public PeerSiteHostRepositoryImpl peerSiteHostRepository() {
      return new PeerSiteHostRepositoryImpl();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public HostKeyRepositoryImpl hostKeyRepository() {
      return new HostKeyRepositoryImpl();
   }

   @Bean
   public DrmInfoProvider drmInfoProvider() {
      return new DrmInfoProvider();
   }

   // Exposes the property as a Long bean so it can be injected by bean name. A non-numeric
   // property value fails conversion at startup.
   @Bean
   public Long recoveryOfflineSyncUpdateTimeout(@Value("${hms-recovery-offline-sync-update-timeout}") Long recoveryOfflineSyncUpdateTimeout){
      return recoveryOfflineSyncUpdateTimeout;
   }

   @Bean
   public Long recoveryEventPollTimeout(@Value("${hms-recovery-event-poll-timeout}") Long recoveryEventPollTimeout){
      return recoveryEventPollTimeout;
   }

   // @DependsOn serverRegistry makes the registry exist before the cleaner, although nothing is
   // passed to the cleaner's constructor.
   @Bean
   @DependsOn("serverRegistry")
   public RecoveryCleaner recoveryCleaner() {
      return new RecoveryCleaner();
   }

   @Bean
   public EmbeddedHbrHelper embeddedHbrHelper(@Value("${hms-embedded-hbr}") String hms_embedded_hbr) {
      return new EmbeddedHbrHelper(hms_embedded_hbr);
   }

   // @EnableSpringConfigured registers the bean-configurer aspect under this name. Depending on it
   // makes that aspect ready before HbrChecker is constructed.
   @Bean
   @DependsOn("org.springframework.context.config.internalBeanConfigurerAspect")
   public HbrChecker hbrChecker() {
      return new HbrChecker();
   }

   @Bean
   public SelfPairingChecker selfPairingChecker() {
      return new SelfPairingChecker();
   }

   @Bean
   public PostUpgradeChecker postUpgradeChecker() {
      return new PostUpgradeChecker();
   }

   // serviceStarter is created only after postUpgradeChecker. moveCollectionRecordSynchronizer has
   // the same precondition.
   @Bean
   @DependsOn("postUpgradeChecker")
   public HttpServiceStarter serviceStarter() {
      return new HttpServiceStarter();
   }

   @Bean
   public HmsCertificateVerifier hmsCertificateVerifier() {
      return new HmsCertificateVerifier();
   }

   @Bean
   @DependsOn("postUpgradeChecker")
   public MoveCollectionRecordSynchronizer moveCollectionRecordSynchronizer() {
      return new MoveCollectionRecordSynchronizer();
   }

   @Bean
   public LocalVcGuidFactory localVcServerGuid() {
      return new LocalVcGuidFactory();
   }

   @Bean
   public LocalHmsGuidFactory localHmsServerGuid() {
      return new LocalHmsGuidFactory();
   }

   // The dispatcher is given a one-element list holding the EventLogCounter, and Spring calls its
   // init method after construction.
   @Bean(initMethod = "init")
   public TransactionInterceptorDispatcher txInterceptorDispatcher(EventLogCounter eventLogCounter) {
      return new TransactionInterceptorDispatcher(Arrays.asList(
         new TransactionInterceptor[]{eventLogCounter}
      ));
   }

   @Bean
   public MoveCollectionTracker moveCollectionTracker() {
      return new MoveCollectionTracker();
   }

   @Bean
   public GroupImageManagerImpl groupImageManager() {
      return new GroupImageManagerImpl();
   }

   // Declared with the interface type HbrGroupImageSynchronizer, so consumers injecting that type
   // receive the PCBasedHbrGroupImageSynchronizer implementation.
   @Bean
   public HbrGroupImageSynchronizer hbrGroupImageSynchronizer() {
      return new PCBasedHbrGroupImageSynchronizer();
   }

   // Tagging works over the diskRepository singleton and schedules on the main scheduled wrapper,
   // which is selected by its parameter name.
   @Bean
   public DatastoreTaggingServiceImpl datastoreTaggingService(TagGateway tagGateway,
                                                              WrappingScheduledExecutorService scheduledThreadPool) {
      return new DatastoreTaggingServiceImpl(tagGateway, diskRepository(), scheduledThreadPool);
   }

   @Bean
   public RecoveryStateHelper recoveryStateHelper(){
      return new RecoveryStateHelper();
   }

   @Bean
   public ReplicationSyncManager replicationSyncManager() {
      return new ReplicationSyncManager();
   }

   @Bean
   public ProgressProviderFactory syncProgressProviderFactory() { return new ProgressProviderFactory();}

   @Bean
   public ConnectionInfoProviderImpl remoteSiteConnectionInfo() { return new ConnectionInfoProviderImpl(); }

   @Bean
   public ConnectionInfoProviderCached cachedRemoteSiteConnectionInfo() { return new ConnectionInfoProviderCached(); }

   // All seven values are plain ints passed by position. Swapping two arguments in the constructor
   // call would still compile but would assign each property to the wrong setting.
   @Bean
   public SyncOpConfig syncOpConfig(@Value("${hms-sync-progress-check-interval}") int hms_sync_progress_check_interval,
                                    @Value("${hms-sync-primary-idle-state-toleration-period}") int hms_sync_primary_idle_state_toleration_period,
                                    @Value("${hms-sync-secondary-passive-state-toleration-period}") int hms_sync_secondary_passive_state_toleration_period,
                                    @Value("${hms-sync-replication-error-toleration-period}") int hms_sync_replication_error_toleration_period,
                                    @Value("${hms-sync-group-lock-timeout}") int hms_sync_group_lock_timeout,
                                    @Value("${hms-sync-max-retry-instance-count}") int hms_sync_max_retry_instance_count,
                                    @Value("${hms-sync-connection-error-toleration-period}") int hms_sync_connection_error_toleration_period) {
      return new SyncOpConfig(
              hms_sync_progress_check_interval,
              hms_sync_primary_idle_state_toleration_period,
              hms_sync_secondary_passive_state_toleration_period,
              hms_sync_replication_error_toleration_period,
              hms_sync_group_lock_timeout,
              hms_sync_max_retry_instance_count,
              hms_sync_connection_error_toleration_period);
   }

   @Bean
   public GroupStatusCalculator groupStatusCalculator() {
      return new GroupStatusCalculator();
   }

   @Bean
   public MoRefFactory moRefFactory() {
      return new MoRefFactory();
   }

   // The SiteManagerImpl is injected by its concrete type, so the validator gets the same instance
   // that vmWaitingListConsumer receives.
   @Bean
   public GroupSpecValidator groupSpecValidator(SiteManagerImpl siteManager) {
      return new GroupSpecValidator(siteManager);
   }

   @Bean
   public RecoveryUtils recoveryUtils() {
      return new RecoveryUtils();
   }

   @Bean
   public RecoverJobRepository recoverJobRepository() {
      return new RecoverJobRepository();
   }

   @Bean
   public UserSessionUtils userSessionUtils() {
      return new UserSessionUtils();
   }

   @Bean
   public ResourcePoolUtils resourcePoolUtils() {
      return new ResourcePoolUtils();
   }

   @Bean
   public PauseOrResumePrimaryWorkflowRepository pauseResumeWorkflowRepository() {
      return new PauseOrResumePrimaryWorkflowRepository();
   }

   @Bean(initMethod = "initContainerEntityManager")
   public NetworkMappingRepositoryImpl networkMappingsRepository() {
      return new NetworkMappingRepositoryImpl();
   }

   // The flag and the retry delay come from properties. The repositories and the main scheduler
   // come from proxied calls, the latter through scheduledThreadPool(null).
   @Bean
   public VibDeployer vibDeployer(@Value("${hms-auto-install-hbragent-vib}") boolean hms_auto_install_hbragent_vib,
                                  @Value("${vib-deploy-retry-on-fail-sec}") long vib_deploy_retry_on_fail_sec,
                                  ServerRegistryHms serverRegistry) {
      return new VibDeployer(
            localVcRepository(), hmsLocalServerRepository(), hms_auto_install_hbragent_vib,
            serverRegistry, scheduledThreadPool(null), vib_deploy_retry_on_fail_sec);
   }

   @Bean
   public VlcmComponentDeployerService vlcmComponentDeployerService() {
      return new VlcmComponentDeployerService();
   }

   @Bean
   public VmodlCapabilitiesAdapter vmodlCapabilitiesAdapter() {return new VmodlCapabilitiesAdapter();}

   // The property default after the colon makes reprotect_optimization_enabled true when the key
   // is absent. capProviders receives every CapabilityProvider bean, and capabilities receives
   // every Capability bean.
   @Bean
   public ReplicationCapabilitiesResolverImpl capabilitiesResolver(
           @Value("${reprotect-optimization-enabled:true}") boolean reprotect_optimization_enabled,
           List<CapabilityProvider<?>> capProviders, List<Capability<?>> capabilities) {
      // Each Capability bean is turned into fixed providers and appended. Both the map built next
      // and the resolver constructed below see the extended list.
      capProviders.addAll(FixedCapabilityProvider.createCapabilityProviders(capabilities));
      CapabilityProvider.CapabilityProviderMap capProvidersMap =
              new CapabilityProvider.CapabilityProviderMap(capProviders);
      // The local capabilities are computed once, here, from the provider map. The resulting map
      // is stored inside the ReplicationCapabilities built below.
      Capability.CapabilityMap resolvedCaps = CapabilityUtils.computeLocalCapabilities(capProvidersMap);
      // The resolver shares the subscription-license cache singleton with
      // subscriptionLicenseCapabilityProvider. In the capacity argument, the L on the second
      // factor makes the product long: 62 × 1024⁴ is 68,169,720,922,112, while 62 × 1024³ in int
      // arithmetic would already overflow.
      return new ReplicationCapabilitiesResolverImpl(
              new ReplicationCapabilities("application",
                      true,
                      62 * 1024L * 1024L * 1024L * 1024L,
                      1L,
                      1440L,
                      true,
                      true,
                      true,
                      true,
                      true,
                      false,
                      new String[0],
                      true,
                      true,
                      reprotect_optimization_enabled,
                      true,
                      true,
                      true,
                      null,
                      true,
                      true,
                      resolvedCaps
              ),
              subscriptionLicensePresentCache(),
              capProviders,
              true
      );
   }

   @Bean
   public SubscriptionLicenseCacheImpl subscriptionLicensePresentCache() {return new SubscriptionLicenseCacheImpl();}

   // Receives the same SubscriptionLicenseCacheImpl instance as capabilitiesResolver through the
   // proxied call.
   @Bean
   public SubscriptionLicenseCapability.Provider subscriptionLicenseCapabilityProvider() {
      return new SubscriptionLicenseCapability.Provider(subscriptionLicensePresentCache());
   }

   // These capability beans are among the Capability beans that capabilitiesResolver collects, so
   // each of their values feeds the resolved capability map.
   @Bean
   public ScaleOutModeCapability scaleOutModeCapability(@Value("${scale-out-mode}") boolean scaleOutMode) {
      return new ScaleOutModeCapability(scaleOutMode);
   }

   @Bean
   public DsClusterTargetCapability dsClusterTargetCapability() {
      return new DsClusterTargetCapability(true);
   }

   @Bean
   public HbrApplianceConfigurationCapability hbrApplianceConfigurationCapability
           (@Value("${allow-hbr-appliance-configuration}") boolean allowHbrApplianceConfiguration) {
      return new HbrApplianceConfigurationCapability(allowHbrApplianceConfiguration);
   }

   @Bean
   public CapabilitiesCacheImpl capabilitiesCache() {
      return new CapabilitiesCacheImpl();
   }

   // Spring uses the bean named applicationEventMulticaster as the context's event multicaster, so
   // this method name must not change. The asynchronous multicaster and the retry count come from
   // asyncEventMulticaster() and a property.
   @Bean
   public HmsApplicationEventMulticaster applicationEventMulticaster(
           @Value("${timeout-event-max-retry-count}") int timeoutEventMaxRetryCount) {
      return new HmsApplicationEventMulticaster(asyncEventMulticaster(), timeoutEventMaxRetryCount);
   }

   @Bean
   public SimpleApplicationEventMulticaster asyncEventMulticaster() {
      // Setting a task executor makes this multicaster invoke listeners on the hms-main wrapper
      // rather than on the publishing thread. Listener work therefore also passes through the
      // logging and TLS wrappers.
      SimpleApplicationEventMulticaster multicaster = new SimpleApplicationEventMulticaster();
      multicaster.setTaskExecutor(threadPool());

      return multicaster;
   }

   // String bean exposing the property value, injectable by name, just as hmsThumbprint is.
   @Bean
   public String lwdProtocolVersion(@Value("${lwd-protocol-version}") String lwdProtocolVersion) {
      return lwdProtocolVersion;
   }

   @Bean
   public AlarmService _alarmService() {
      return new AlarmService();
   }

   // The interval property is passed through as a String without conversion.
   @Bean
   public ConfigFailureBannedList _configFailureBannedList(@Value("${vm-config-replication-failed-event-interval}") String interval) {
      return new ConfigFailureBannedList(interval);
   }

   @Bean
   public HmsPhCollectorDataProviderImpl hmsPhCollectorDataProvider(
           @Value("${hms-server-uuid}") String hmsUuid,
           @Value("${javax-persistence-database}") String hmsDbType,
           ServerRegistryHms serverRegistry,
           ReplicationManager replicationManager,
           ReplicaManager replicaManager,
           SiteManager siteManager,
           ManagedObjectFactory managedObjectFactory,
           DatastoreInfoMap datastoreInfoMap,
           KeystoreSettings keystoreSettings,
           KeyStore hmsKeyStore,
           SsoConfigFactory ssoConfigFactory) {
      return new HmsPhCollectorDataProviderImpl(hmsUuid, hmsDbType, serverRegistry, replicationManager, replicaManager,
              siteManager, managedObjectFactory, datastoreInfoMap, keystoreSettings, hmsKeyStore, ssoConfigFactory);
   }

   @Bean
   public JVMStats hmsJVMstats() {
      return new JVMStats(30000L);
   }

   // The context looks up a bean named lifecycleProcessor as its LifecycleProcessor. Registering
   // HmsService under this name therefore puts it in charge of start, stop and refresh handling.
   @Bean
   public HmsService lifecycleProcessor() {
      return new HmsService();
   }

   // Repositories come from proxied calls. The scheduled wrapper and lockManager are matched by
   // parameter name, and the same scale-out-mode property also feeds scaleOutModeCapability.
   @Bean
   public HostCertificateService hostCertificateService(
           @Value("${hms-server-uuid}") String thisHmsUuid,
           ServerRegistryHms serverRegistry,
           HbrBrokerService hbrBrokerService, LocksManager lockManager,
           @Value("${sync-peer-site-host-certificates-on-boot}") boolean syncPeerSiteHostCertificatesOnBoot,
           WrappingScheduledExecutorService scheduledThreadPool,
           @Value("${scale-out-mode}") boolean scaleOutMode) {
      return new HostCertificateService(thisHmsUuid, hostRepository(), peerSiteHostRepository(), hbrServerRepository(),
              lockManager, scheduledThreadPool, serverRegistry, hbrBrokerService, syncPeerSiteHostCertificatesOnBoot,
              scaleOutMode);
   }

   @Bean
   public HbrNetEncriptionSynchronizer hbrNetEncriptionSynchronizer() {
      return new HbrNetEncriptionSynchronizer();
   }

   // The main scheduler is obtained through scheduledThreadPool(null), and the disk and
   // issue-calculation repositories through proxied calls. hostKeyService receives this same
   // instance.
   @Bean
   public NkpIssueService nkpIssueService() {
      return new NkpIssueService(scheduledThreadPool(null), diskRepository(), issueCalcRequestRepository());
   }

   // The HKS wrapper is chosen by parameter name. hostInventoryManager() and nkpIssueService()
   // return the shared singletons, and the retry, timeout and delay values are passed in that
   // order.
   @Bean
   public HostKeyServiceImpl hostKeyService(WrappingScheduledExecutorService hksScheduledThreadPool,
                                            @Value("${hks-retry-millis}") long hostRetryUpdateMillis,
                                            ServerRegistryHms serverRegistry,
                                            @Value("${hks-default-timeout-seconds}") long defaultTimeoutSeconds,
                                            @Value("${hks-sync-delay-millis}") long syncDelayMillis)
         throws ExecutionException, InterruptedException {
      return new HostKeyServiceImpl(hksScheduledThreadPool, serverRegistry, hostKeyRepository(),
              diskRepository(), hostInventoryManager(), nkpIssueService(), hostRetryUpdateMillis, defaultTimeoutSeconds,
              syncDelayMillis);
   }

   @Bean
   public WatchdogNotificationService watchdog(@Value("${watchdog-period-seconds}") long periodSeconds,
                                               WrappingScheduledExecutorService scheduledThreadPool) {
      return new WatchdogNotificationService(scheduledThreadPool, periodSeconds);
   }

   @Bean
   public HbrEventsMonitor hbrEventsMonitor(ServerRegistryHms serverRegistry,
                                            PrimaryVirtualMachineRepository primaryVirtualMachineRepository,
                                            ExecutorSelector executorSelector,
                                            LocksManager locksManager,
                                            WrappingScheduledExecutorService scheduledThreadPool) {
      return new HbrEventsMonitor(serverRegistry, primaryVirtualMachineRepository, executorSelector, locksManager,
              scheduledThreadPool);
   }

   // Created after hbrSynchronizer. Its Callable wrappers are the injected logging and diagnostic
   // beans, the same instances the pools use, and threadPool and scheduledThreadPool are matched
   // by name.
   @Bean
   @DependsOn("hbrSynchronizer")
   public VmWaitingListConsumerJobImpl vmWaitingListConsumer(ServerRegistryHms serverRegistry,
                                                             LocksManager lockManager,
                                                             SiteManagerImpl siteManager,
                                                             LoggerOpIdConfigurator loggerOpIdConfigurator,
                                                             DiagnosticContextGenerator diagnosticContextGenerator,
                                                             Executor threadPool,
                                                             WrappingScheduledExecutorService scheduledThreadPool) {
      return new VmWaitingListConsumerJobImpl(15000L, serverRegistry, lockManager, threadPool,
              scheduledThreadPool, siteManager, new CallableWrapper[]{ loggerOpIdConfigurator, diagnosticContextGenerator });
   }

   // Declared as the HbrBrokerService interface, which is the type hostCertificateService injects.
   // The main scheduler comes from the proxied call scheduledThreadPool(null).
   @Bean
   public HbrBrokerService hbrBrokerService(ServerRegistryHms registry,
                     SecondaryGroupRepository secondaryGroupRepository) {
      return new HbrBrokerServiceImpl(scheduledThreadPool(null), registry, secondaryGroupRepository);
   }

   @Bean
   public TokenExchangeService tokenExchangeService(LookupServiceFactory lookupServiceFactory,
                                                    SsoConfigFactory ssoConfigFactory) {
      return new TokenExchangeService(lookupServiceFactory, ssoConfigFactory);
   }

   // Constructed only after the bean-configurer aspect exists, like hbrChecker. The retry timeout
   // in seconds is passed last.
   @Bean
   @DependsOn("org.springframework.context.config.internalBeanConfigurerAspect")
   public MoveCollectionHandler moveCollectionHandler(HmsTaskManager taskManager,
                                                      MoveCollectionTracker moveCollectionTracker,
                                                      SecondaryGroupRepository secondaryGroupRepo,
                                                      VmMoveRepository vmMoveRepo,
                                                      LocksManager lockManager,
                                                      @Value("${move-replica-vm-retry-timeout-sec}")
                                                      long moveReplicaVmRetryTimeoutSec) {
      return new MoveCollectionHandler(taskManager, moveCollectionTracker, secondaryGroupRepo,
              vmMoveRepo, lockManager, moveReplicaVmRetryTimeoutSec);
   }
}
