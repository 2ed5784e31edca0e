/*
 * Wires the event-log subsystem into a Spring container. It sets up a JSON event binding and a
 * fixed-size incoming-handler thread pool whose tasks are wrapped with op-id logging and TLS
 * context. It also builds an event service seeded with the UUIDs of enabled peer servers, plus one
 * bean per asynchronous event handler. eventHandlerRegistrar gathers those handler beans into one
 * list and then runs its init method. The remaining beans cover the log service, processor,
 * pusher, periodic cleaner, managers, repositories with an entity-manager init hook, a prototype
 * outgoing entity and a counter.
 */
package com.vmware.hms.cfg.spring;

import com.vmware.hms.db.LocksManager;
import com.vmware.hms.db.entities.HmsServerEntity;
import com.vmware.hms.db.repository.HmsServerRepository;
import com.vmware.hms.db.repository.PrimaryGroupRepository;
import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.support.JacksonEventBinding;
import com.vmware.hms.eventhandlers.BrokerManagerAddressChangedEventHandler;
import com.vmware.hms.eventhandlers.BrokerManagerCertificateChangedEventHandler;
import com.vmware.hms.eventhandlers.DatastoreAddedEventHandler;
import com.vmware.hms.eventhandlers.DatastoreRemovedEventHandler;
import com.vmware.hms.eventhandlers.GroupReplicationErrorEventHandler;
import com.vmware.hms.eventhandlers.HbrServerChangedEventHandler;
import com.vmware.hms.eventhandlers.PrimaryGroupConfigurationStateUpdatedEventHandler;
import com.vmware.hms.eventhandlers.PrimaryGroupPausedEventHandler;
import com.vmware.hms.eventhandlers.PrimaryGroupPrimaryReplicationErrorUpdatedEventHandler;
import com.vmware.hms.eventhandlers.PrimaryGroupResumedEventHandler;
import com.vmware.hms.eventhandlers.RecoveryVmPreparedEventHandler;
import com.vmware.hms.eventhandlers.RequestInternalSyncEventHandler;
import com.vmware.hms.eventhandlers.RetryRpoViolationReportingUpdateTimeoutEventHandler;
import com.vmware.hms.eventhandlers.RpoViolationChangedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryDatastoreAddedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryDatastoreRemovedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupConfigurationErrorEvent2Handler;
import com.vmware.hms.eventhandlers.SecondaryGroupConfigurationErrorEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupDatastoreUpdatedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupLatestInstanceUpdatedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupRecoveryStateChangedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupReplicationStateUpdatedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupStatusUpdatedEventHandler;
import com.vmware.hms.eventhandlers.SecondaryGroupTestRecoveryStateChangedEventHandler;
import com.vmware.hms.eventhandlers.SiteNameChangedEventHandler;
import com.vmware.hms.eventhandlers.TaskCompletedEventHandler;
import com.vmware.hms.eventhandlers.VmNameChangedEventHandler;
import com.vmware.hms.eventhandlers.VmPowerStateChangedEventHandler;
import com.vmware.hms.eventhandlers.VmVirtualHardwareVersionChangedEventHandler;
import com.vmware.hms.eventhandlers.VrServerCertificateChangedEventHandler;
import com.vmware.hms.eventhandlers.VrServerConnectionStatusChangedEventHandler;
import com.vmware.hms.eventhandlers.VrServerConnectionStatusRequestEventHandler;
import com.vmware.hms.eventhandlers.VrServerReplicationAddressChangedEventHandler;
import com.vmware.hms.eventlog.EventHandlerRegistrar;
import com.vmware.hms.eventlog.EventLogCleaner;
import com.vmware.hms.eventlog.EventLogCounter;
import com.vmware.hms.eventlog.EventLogServiceImpl;
import com.vmware.hms.eventlog.EventPollingInfo;
import com.vmware.hms.eventlog.EventPusher;
import com.vmware.hms.eventlog.EventServiceImpl;
import com.vmware.hms.eventlog.IncomingEventProcessor;
import com.vmware.hms.eventlog.OutgoingEventLogEntity;
import com.vmware.hms.eventlog.repository.impl.IncomingEventLogRepositoryImpl;
import com.vmware.hms.eventlog.repository.impl.OutgoingEventLogRepositoryImpl;
import com.vmware.hms.host.HostCertificateService;
import com.vmware.hms.sdrs.events.handlers.MoveGroupEventHandler;
import com.vmware.hms.statistics.event.handler.GroupRemovedEventHandler;
import com.vmware.hms.statistics.state.RpoViolationTracker;
import com.vmware.hms.util.HmsThreadFactory;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.vmomifacade.EventLogManagerImpl;
import com.vmware.hms.vmomifacade.RemoteEventLogServiceFactoryImpl;
import com.vmware.jvsl.executors.CallableWrapper;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.executors.WrappingExecutorService;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.transaction.annotation.Transactional;

@Configuration
public class EventLogConfiguration {
    @Bean(name = "eventBinding")
    public JacksonEventBinding jacksonEventBinding() {
        // Keys are fully qualified class names and values are short names. The pairs are handed
        // unchanged to the JacksonEventBinding constructor.
        Map<String, String> props = new HashMap<>();
        props.put("com.vmware.hms.event.exception.ExceptionInfo", "ExceptionInfo");
        // The '$' is the binary-name separator for a nested class. This key therefore matches what
        // Class.getName() returns for ExceptionInfo.Property, not its dotted source name.
        props.put("com.vmware.hms.event.exception.ExceptionInfo$Property", "ExceptionInfoProperty");

        return new JacksonEventBinding(props);
    }

    @Bean
    public WrappingExecutorService incomingEventHandlerThreadPool(@Qualifier("incomingEventHandlerThreadPool-backing") ExecutorService incomingEventHandlerThreadPool_backing, LoggerOpIdConfigurator loggerOpIdConfigurator, TlsPreservingWrapper tlsConfigurator) {
        return new WrappingExecutorService(incomingEventHandlerThreadPool_backing, new RunnableWrapper[]{loggerOpIdConfigurator, tlsConfigurator}, new CallableWrapper[]{loggerOpIdConfigurator, tlsConfigurator});
    }

    @Bean(name = "incomingEventHandlerThreadPool-backing")
    public ThreadPoolExecutor incomingEventHandlerThreadPool_backing(HmsThreadFactory hmsThreadPoolFactory, @Value("${hms-incoming-eventhandler-threadpool-size}") Integer hms_incoming_eventhandler_threadpool_size) {
        return hmsThreadPoolFactory.newFixedThreadPool("hms-incoming-eventhandler", hms_incoming_eventhandler_threadpool_size, 60_000L);
    }

    @Bean
    public ThreadFactory eventLogCommonsThreadFactory(HmsThreadFactory hmsThreadPoolFactory) {
        return hmsThreadPoolFactory.newFactory("hms-eventlog-commons");
    }

    /**
     * Keeps only enabled server rows and turns each UUID into its string form. The local UUID
     * comes from hms-server-uuid. The stream is lazy and single-use, so filtering and mapping run
     * only when EventServiceImpl consumes it. Example: enabled row A and disabled row B yield a
     * stream holding just A's UUID string.
     */
    @Bean
    public EventServiceImpl eventService(@Value("${hms-server-uuid}") String hms_server_uuid, HmsServerRepository hmsServerRepository) {
        Stream<String> peerSiteIDs = getHmsServers(hmsServerRepository).stream()
           .filter(HmsServerEntity::isEnabled)
           .map(site -> site.getUuid().toString());
        return new EventServiceImpl(hms_server_uuid, null, peerSiteIDs);
    }

    /**
     * Returns the repository's full server list, disabled entries included; eventService does the
     * filtering.
     */
    @Transactional(readOnly=true)
    private List<HmsServerEntity> getHmsServers(HmsServerRepository hmsServerRepository) {
        return hmsServerRepository.list();
    }

    @Bean
    public SecondaryGroupConfigurationErrorEvent2Handler secondaryGroupConfigurationErrorEvent2Handler() {
        return new SecondaryGroupConfigurationErrorEvent2Handler();
    }

    /**
     * Gets the wrapped pool named incomingEventHandlerThreadPool, not the raw backing pool, so
     * work it submits carries the op-id and TLS wrappers. It is typed concretely so
     * eventHandlerRegistrar can receive it as a parameter.
     */
    @Bean
    public RpoViolationChangedEventHandler rpoViolationChangedEventHandler(RpoViolationTracker rpoViolationTracker, PrimaryGroupRepository primaryGroupRepository, LocksManager locksManager, @Qualifier("incomingEventHandlerThreadPool")ExecutorService incomingThreadPool) {
        return new RpoViolationChangedEventHandler(rpoViolationTracker, primaryGroupRepository, locksManager, incomingThreadPool);
    }

    /**
     * Declared as a Spring ApplicationListener and left out of the registrar's list. The
     * application context itself delivers matching application events to listener beans.
     */
    @Bean
    public ApplicationListener retryRpoViolationReportingUpdateTimeoutEventHandler() {
        return new RetryRpoViolationReportingUpdateTimeoutEventHandler();
    }

    /**
     * Each handler bean from here on is a no-argument singleton typed as AsyncEventHandler. A
     * handler reaches the registrar only if eventHandlerRegistrar also calls its factory method.
     */
    @Bean
    public AsyncEventHandler siteNameChangedEventHandler() {
        return new SiteNameChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler datastoreAddedEventHandler() {
        return new DatastoreAddedEventHandler();
    }

    @Bean
    public AsyncEventHandler datastoreRemovedEventHandler() {
        return new DatastoreRemovedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryDatastoreAddedEventHandler() {
        return new SecondaryDatastoreAddedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryDatastoreRemovedEventHandler() {
        return new SecondaryDatastoreRemovedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupStatusUpdatedEventHandler() {
        return new SecondaryGroupStatusUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupReplicationStateUpdatedEventHandler() {
        return new SecondaryGroupReplicationStateUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupDatastoreUpdatedEventHandler() {
        return new SecondaryGroupDatastoreUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupLatestInstanceUpdatedEventHandler() {
        return new SecondaryGroupLatestInstanceUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler moveGroupEventHandler() {
        return new MoveGroupEventHandler();
    }

    @Bean
    public AsyncEventHandler vmNameChangedEventHandler() {
        return new VmNameChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler vmPowerStateChangedEventHandler() {
        return new VmPowerStateChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler vmVirtualHardwareVersionChangedEventHandler() {
        return new VmVirtualHardwareVersionChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler groupReplicationErrorEventHandler() {
        return new GroupReplicationErrorEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupConfigurationErrorEventHandler() {
        return new SecondaryGroupConfigurationErrorEventHandler();
    }

    @Bean
    public AsyncEventHandler primaryGroupConfigurationStateUpdatedEventHandler() {
        return new PrimaryGroupConfigurationStateUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupTestRecoveryStateChangedEventHandler() {
        return new SecondaryGroupTestRecoveryStateChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler secondaryGroupRecoveryStateChangedEventHandler() {
        return new SecondaryGroupRecoveryStateChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler requestInternalSyncEventHandler() {
        return new RequestInternalSyncEventHandler();
    }

    @Bean
    public AsyncEventHandler taskCompletedEventHandler() {
        return new TaskCompletedEventHandler();
    }

    @Bean
    public AsyncEventHandler hbrServerChangedEventHandler() {
        return new HbrServerChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler vrServerConnectionStatusChangedEventHandler() {
        return new VrServerConnectionStatusChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler vrServerConnectionStatusRequestEventHandler() {
        return new VrServerConnectionStatusRequestEventHandler();
    }

    @Bean
    public AsyncEventHandler groupRemovedEventHandler() {
        return new GroupRemovedEventHandler();
    }

    @Bean
    public AsyncEventHandler primaryGroupPausedEventHandler() {
        return new PrimaryGroupPausedEventHandler();
    }

    @Bean
    public AsyncEventHandler primaryGroupResumedEventHandler() {
        return new PrimaryGroupResumedEventHandler();
    }

    @Bean
    public AsyncEventHandler recoveryVmPreparedEventHandler() {
        return new RecoveryVmPreparedEventHandler();
    }

    /**
     * The three host handlers are nested classes of HostCertificateService. Each takes the same
     * injected service instance, so all three act on one shared HostCertificateService bean.
     */
    @Bean
    public AsyncEventHandler hostAddedEventHandler(final HostCertificateService hostCertificateService) {
        return new HostCertificateService.HostAddedEventHandler(hostCertificateService);
    }

    @Bean
    public AsyncEventHandler hostRemovedEventHandler(final HostCertificateService hostCertificateService) {
        return new HostCertificateService.HostRemovedEventHandler(hostCertificateService);
    }

    @Bean
    public AsyncEventHandler hostUpdatedEventHandler(final HostCertificateService hostCertificateService) {
        return new HostCertificateService.HostUpdatedEventHandler(hostCertificateService);
    }

    @Bean
    public AsyncEventHandler vrServerCertificateChangedEventHandler() {
        return new VrServerCertificateChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler vrServerReplicationAddressChangedEventHandler() {
        return new VrServerReplicationAddressChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler primaryGroupPrimaryReplicationErrorUpdatedEventHandler() {
        return new PrimaryGroupPrimaryReplicationErrorUpdatedEventHandler();
    }

    @Bean
    public AsyncEventHandler brokerManagerCertificateChangedEventHandler() {
        return new BrokerManagerCertificateChangedEventHandler();
    }

    @Bean
    public AsyncEventHandler brokerManagerAddressChangedEventHandler() {
        return new BrokerManagerAddressChangedEventHandler();
    }

    /**
     * Spring calls init only after the registrar has been constructed, so every listed handler
     * already exists when it runs. rpoViolationChangedEventHandler comes in as a parameter. The
     * host handlers are built by passing the injected hostCertificateService to their factory
     * calls, and the configuration proxy still returns container singletons for those calls.
     */
    @Bean(initMethod = "init")
    public EventHandlerRegistrar eventHandlerRegistrar(RpoViolationChangedEventHandler rpoViolationChangedEventHandler, final HostCertificateService hostCertificateService) {

        // The list holds 37 handlers in the written order, as a fixed-size list backed by the
        // array. A handler bean defined above but not called here is never passed to the
        // registrar.
        return new EventHandlerRegistrar(Arrays.asList(new AsyncEventHandler[]{
           siteNameChangedEventHandler(),
           datastoreAddedEventHandler(),
           datastoreRemovedEventHandler(),
           secondaryDatastoreAddedEventHandler(),
           secondaryDatastoreRemovedEventHandler(),
           secondaryGroupStatusUpdatedEventHandler(),
           secondaryGroupReplicationStateUpdatedEventHandler(),
           secondaryGroupDatastoreUpdatedEventHandler(),
           secondaryGroupLatestInstanceUpdatedEventHandler(),
           moveGroupEventHandler(),
           rpoViolationChangedEventHandler,
           vmNameChangedEventHandler(),
           vmPowerStateChangedEventHandler(),
           vmVirtualHardwareVersionChangedEventHandler(),
           groupReplicationErrorEventHandler(),
           secondaryGroupConfigurationErrorEventHandler(),
           secondaryGroupConfigurationErrorEvent2Handler(),
           primaryGroupConfigurationStateUpdatedEventHandler(),
           secondaryGroupTestRecoveryStateChangedEventHandler(),
           secondaryGroupRecoveryStateChangedEventHandler(),
           requestInternalSyncEventHandler(),
           taskCompletedEventHandler(),
           hbrServerChangedEventHandler(),
           vrServerConnectionStatusChangedEventHandler(),
           vrServerConnectionStatusRequestEventHandler(),
           groupRemovedEventHandler(),
           primaryGroupPausedEventHandler(),
           primaryGroupResumedEventHandler(),
           recoveryVmPreparedEventHandler(),
           hostAddedEventHandler(hostCertificateService),
           hostRemovedEventHandler(hostCertificateService),
           hostUpdatedEventHandler(hostCertificateService),
           vrServerCertificateChangedEventHandler(),
           vrServerReplicationAddressChangedEventHandler(),
           primaryGroupPrimaryReplicationErrorUpdatedEventHandler(),
           brokerManagerCertificateChangedEventHandler(),
           brokerManagerAddressChangedEventHandler()
        }));
    }

    @Bean
    public EventLogServiceImpl eventLogService() {
        return new EventLogServiceImpl();
    }

    @Bean
    public IncomingEventProcessor incomingEventProcessor() {
        return new IncomingEventProcessor();
    }

    /**
     * Uses the same hms-server-uuid property as eventService, so the pusher and the event service
     * identify the local server by the same string.
     */
    @Bean
    public EventPusher eventPusher(@Value("${hms-server-uuid}") String hms_server_uuid) {
        return new EventPusher(hms_server_uuid);
    }

    /**
     * The maximum age and the incoming and outgoing entry limits come from hms-eventlog-*
     * properties converted to Long. A missing or non-numeric value stops context startup.
     */
    @Bean
    public EventLogCleaner eventLogCleaner(ScheduledExecutorService scheduledThreadPool, @Value("${hms-eventlog-maxage}") Long hms_eventlog_maxage, @Value("${hms-eventlog-max-in-count}") Long hms_eventlog_max_in_count, @Value("${hms-eventlog-max-out-count}") Long hms_eventlog_max_out_count) {
        // The delay is 4*60 = 240, and the variable name labels it as minutes.
        int initialDelayInMinutesBeforeCleanThreadIsExecuted = 4*60;
        return new EventLogCleaner(scheduledThreadPool, initialDelayInMinutesBeforeCleanThreadIsExecuted, hms_eventlog_maxage, hms_eventlog_max_in_count, hms_eventlog_max_out_count);
    }

    @Bean
    public EventLogManagerImpl eventLogManager() {
        return new EventLogManagerImpl();
    }

    @Bean
    public RemoteEventLogServiceFactoryImpl remoteEventLogServiceFactory() {
        return new RemoteEventLogServiceFactoryImpl();
    }

    /**
     * Spring calls initContainerEntityManager right after construction, as part of creating the
     * bean, before dependents receive it.
     */
    @Bean(initMethod="initContainerEntityManager")
    public OutgoingEventLogRepositoryImpl outgoingEventLogRepository() {
        return new OutgoingEventLogRepositoryImpl();
    }

    /**
     * Same init hook as the outgoing repository, run once when this singleton is created.
     */
    @Bean(initMethod="initContainerEntityManager")
    public IncomingEventLogRepositoryImpl incomingEventLogRepository() {
        return new IncomingEventLogRepositoryImpl();
    }

    /**
     * Prototype scope gives every lookup or injection a fresh OutgoingEventLogEntity, unlike the
     * other beans here, which are singletons shared by all consumers.
     */
    @Bean
    @Scope("prototype")
    public OutgoingEventLogEntity outgoingEventLogEntity() {
        return new OutgoingEventLogEntity();
    }

    /**
     * Spring calls init once, right after construction.
     */
    @Bean(initMethod="init")
    public EventLogCounter eventLogCounter() {
        return new EventLogCounter();
    }

    @Bean
    public EventPollingInfo eventPollingInfo() {
        return new EventPollingInfo();
    }
}
