/*
 * Builds and fronts a HostKeyRuntime that tracks disk key specs across hosts and datastores.
 * init() must run after construction and before any interface method, because every public method
 * only forwards to the runtime that init() assigns. During init, one property collector query
 * against the local vCenter gathers the read-write datastore mounts of hosts whose version passes
 * the VM crypt support check, and these become the runtime's starting host-to-datastore map. The
 * runtime receives two executors: a private single-threaded one for its serialized work, which
 * tags each command with an operation number, and a scheduler backed by the injected shared pool.
 */
package com.vmware.hms.vmcrypt.hks.impl;

import com.vmware.hms.db.repository.DiskRepository;
import com.vmware.hms.db.repository.HostKeyRepository;
import com.vmware.hms.monitor.host.EnableHostOnHbrHelper;
import com.vmware.hms.monitor.host.HostInventoryManager;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.replication.DatastoreInfoMapImpl;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.HmsThreadFactory;
import com.vmware.hms.util.Log4jThreadConfigurator;
import com.vmware.hms.util.executor.LoggerOpIdConfigurator;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.hms.vmcrypt.VMCryptConfigurer;
import com.vmware.hms.vmcrypt.hks.HostKeyService;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntime;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase;
import com.vmware.hms.vmcrypt.hks.impl.issue.NkpIssueService;
import com.vmware.jvsl.executors.CallableWrapper;
import com.vmware.jvsl.executors.RunnableWrapper;
import com.vmware.jvsl.executors.WrappingScheduledExecutorService;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.sessions.net.impl.TlsPreservingWrapper;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class HostKeyServiceImpl
        implements HostKeyService {

    /**
     * Mounted datastore info collector
     */
    private class HostDatastoreMountProcessor implements PCUtils.PCDataProcessor<List<HostKeyRuntimeBase.HostDatastoreMount>> {
        /**
         * Filled across every process() call of one retrieval; complete() hands back this same
         * list, so entries from all batches end up together.
         */
        final List<HostKeyRuntimeBase.HostDatastoreMount> hostDatastoreMounts = new ArrayList<>();

        /**
         * For each returned object, the "host" property supplies its mounts. Objects with no
         * properties or no usable host value are skipped, as are mounts not accessible read-write
         * and hosts whose version fails the VM crypt check. Each kept mount yields a (host id,
         * datastore uuid) pair. Always returns true, however many entries were kept.
         */
        @Override
        public boolean process(PropertyCollector.ObjectContent[] objects) {
            // A null batch is handled as an empty one.
            int len = objects == null ? 0 : objects.length;
            for (int i = 0; i < len; i++) {
                PropertyCollector.ObjectContent obj = objects[i];
                DynamicProperty[] resultPropSet = obj.getPropSet();
                if (resultPropSet == null || resultPropSet.length < 1) continue;
                Datastore.HostMount[] mounts = getDatastoreHostProp(resultPropSet);
                if (mounts == null) continue;
                for (Datastore.HostMount mount: mounts) {
                    if (!EnableHostOnHbrHelper.isDataStoreAccessibleInReadWriteMode(mount.getMountInfo())) {
                        continue;
                    }
                    ManagedObjectReference hostRef = mount.getKey();
                    // Looked up once per mount, so a host that mounts several datastores is looked
                    // up once for each of them.
                    String hostVersion = hostInventoryManager.getHostVersion(hostRef);
                    if (!VMCryptConfigurer.isHostVmCryptSupported(hostVersion)) {
                        continue; //skip hosts with insufficient level
                    }
                    String dsUuid = DatastoreHelper.extractUuidFromMountPath(mount.getMountInfo().getPath());
                    // Stores the reference's plain id string rather than the reference itself, so
                    // the runtime keys hosts by string.
                    hostDatastoreMounts.add(new HostKeyRuntimeBase.HostDatastoreMount(hostRef.getValue(), dsUuid));
                }

            }
            return true;
        }

        @Override
        public List<HostKeyRuntimeBase.HostDatastoreMount> complete() {
            return hostDatastoreMounts;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(HostKeyServiceImpl.class);

    private final ScheduledExecutorService executor;
    private final ServerRegistryHms servers;
    private final HostKeyRepository hostKeyRepository;
    private final DiskRepository diskRepository;
    private final HostInventoryManager hostInventoryManager;
    private final NkpIssueService nkpIssueService;
    private final long hostRetryUpdateMillis;
    private final long defaultTimeoutSeconds;
    private final long syncDelayMillis;

    /**
     * Assigned only in init(); the forwarding methods below depend on it having run.
     */
    private HostKeyRuntime service;

    /**
     * Only stores dependencies; no vCenter call and no executor creation happen until init(). The
     * three numeric settings come from the hks-retry-millis, hks-default-timeout-seconds and
     * hks-sync-delay-millis properties.
     */
    @Autowired
    public HostKeyServiceImpl(
            @Qualifier("hksScheduledThreadPool") ScheduledExecutorService executor,
            ServerRegistryHms servers,
            HostKeyRepository hostKeyRepository,
            DiskRepository diskRepository,
            HostInventoryManager hostInventoryManager,
            NkpIssueService nkpIssueService,
            @Value("${hks-retry-millis}") long hostRetryUpdateMillis,
            @Value("${hks-default-timeout-seconds}") long defaultTimeoutSeconds,
            @Value("${hks-sync-delay-millis}") long syncDelayMillis
    ) throws ExecutionException, InterruptedException {
        this.executor = executor;
        this.servers = servers;
        this.hostKeyRepository = hostKeyRepository;
        this.diskRepository = diskRepository;
        this.hostInventoryManager = hostInventoryManager;
        this.nkpIssueService = nkpIssueService;
        this.hostRetryUpdateMillis = hostRetryUpdateMillis;
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
        this.syncDelayMillis = syncDelayMillis;
    }

    /**
     * The mount query runs synchronously while the runtime's arguments are evaluated, so init()
     * blocks on vCenter. If the query fails, the ExecutionException propagates and service stays
     * unassigned. Each call creates a new DefaultSingleThreadExecutor, with its own thread, for
     * the new runtime.
     */
    public void init() throws ExecutionException, InterruptedException {
        LOG.debug("init...");
        service = new HostKeyRuntime(
                new DefaultSingleThreadExecutor(),
                new DefaultScheduler(executor),
                new DefaultHostGateway(servers),
                new DefaultRepository(hostKeyRepository, diskRepository),
                nkpIssueService,
                getHostDatastoreMounts(servers),
                hostRetryUpdateMillis,
                defaultTimeoutSeconds,
                syncDelayMillis
        );
        LOG.debug("init...OK");
    }

    /**
     * Uses the local vCenter's admin view. It builds the datastore monitoring filter rooted at the
     * root folder, retrieves through a property collector stub, and collects mounts with
     * HostDatastoreMountProcessor. InvalidProperty is wrapped in ExecutionException, so callers
     * handle a single checked type.
     */
    private List<HostKeyRuntimeBase.HostDatastoreMount> getHostDatastoreMounts(ServerRegistryHms servers) throws ExecutionException, InterruptedException {
        VcServerView view = (VcServerView) servers.getLocalVcServer().getAdminView();
        PropertyCollector.FilterSpec spec = DatastoreInfoMapImpl.createDatastoreMonitoringSpec(((VcConnectionContext) view.getConnectionContext()).getSic().getRootFolder());
        // The collector is addressed directly by its type and fixed id instead of being read from
        // the service content.
        ManagedObjectReference pcRef = new ManagedObjectReference("PropertyCollector", "propertyCollector", null);
        PropertyCollector pc = (PropertyCollector) view.createStub(PropertyCollector.class, pcRef);
        try {
            return PCUtils.retrievePCData(pc, spec, new HostDatastoreMountProcessor());
        } catch (InvalidProperty e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * Returns the first "host" property whose value is a HostMount array. It returns null when no
     * such property exists or when its value has another type or is null, and the caller then
     * skips that object.
     */
    private static Datastore.HostMount[] getDatastoreHostProp(DynamicProperty[] props) {
        for (final DynamicProperty prop : props) {
            if ("host".equals(prop.getName())) {
                Object val = prop.getVal();
                if (val instanceof Datastore.HostMount[]) {
                    return (Datastore.HostMount[]) val;
                }
            }
        }
        return null;
    }

    /**
     * The hostId argument is ignored; commands run on the shared injected pool, so they are not
     * serialized with the single-threaded executor's work.
     */
    private static class DefaultScheduler implements HostKeyRuntimeBase.Scheduler {

        private final ScheduledExecutorService executor;

        private DefaultScheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public ScheduledFuture<?> scheduleHostUpdate(String hostId, Runnable command, long delay, TimeUnit unit) {
            return executor.schedule(command, delay, unit);
        }

        @Override
        public void execute(Runnable command) {
            executor.execute(command);
        }

    }

    /**
     * Single-threaded executor that wraps each command with an operation number.
     */
    public static class DefaultSingleThreadExecutor implements HostKeyRuntimeBase.SingleThreadExecutor {

        /**
         * Passed to every HostKeyRuntimeBase.RunnableWrapper created here; getCurrentOpId reports
         * its current value as a decimal string.
         */
        protected final AtomicLong opNumber = new AtomicLong();

        /**
         * One worker thread named through HmsThreadFactory with "HostKeyService". Each runnable is
         * wrapped to configure the logger op id and to preserve TLS state, and callables get no
         * wrappers. Every instance owns its own thread.
         */
        final ScheduledExecutorService executor = new WrappingScheduledExecutorService(
                Executors.newSingleThreadScheduledExecutor(new HmsThreadFactory().newFactory("HostKeyService")),
                new RunnableWrapper[] {
                        new LoggerOpIdConfigurator(new Log4jThreadConfigurator()),
                        new TlsPreservingWrapper()
                },
                new CallableWrapper[0]);

        @Override
        public void exec(Runnable cmd) {
            executor.execute(new HostKeyRuntimeBase.RunnableWrapper(cmd, opNumber));
        }

        @Override
        public ScheduledFuture<?> scheduleHostUpdate(String hostId, Runnable command, long delay, TimeUnit unit) {
            // Delayed commands run on the same single thread as exec() commands, so the two kinds
            // never overlap. The hostId is not used.
            return executor.schedule(new HostKeyRuntimeBase.RunnableWrapper(command, opNumber), delay, unit);
        }

        @Override
        public String getCurrentOpId() {
            return String.valueOf(opNumber.get());
        }
    }

    /**
     * The remaining methods forward unchanged to the runtime built by init().
     */
    @Override
    public CompletableFuture<Void> addKeys(DiskKeySpec... spec) {
        return service.addKeys(spec);
    }

    /**
     * Blocks the caller; any timeout comes from the runtime.
     */
    @Override
    public void addKeysAndWait(DiskKeySpec... spec) throws InterruptedException, ExecutionException, TimeoutException {
        service.addKeysAndWait(spec);
    }

    @Override
    public void removeKeys(DiskKeySpec... spec) {
        service.removeKeys(spec);
    }

    @Override
    public void onDatastoreRemoved(String datastoreId) {
        service.onDatastoreRemoved(datastoreId);
    }

    @Override
    public void onHostDatastoreMountsUpdate(Set<String> allMountingHosts, String datastoreId) {
        service.onHostDatastoreMountsUpdate(allMountingHosts, datastoreId);
    }

    @Override
    public void onHostRemoved(String hostId) {
        service.onHostRemoved(hostId);
    }

    @Override
    public void onHostParentUpdate(String hostId, boolean parentIsCluster) {
        service.onHostParentUpdate(hostId, parentIsCluster);
    }

}
