/*
 * Polls the tag service every 30 seconds for hosts, clusters and datacenters carrying a disallowed
 * tag. It expands the clusters and datacenters into their member hosts through a PropertyCollector
 * query and reports the resulting host id set to a listener. init runs the first PollTask, and
 * each PollTask schedules the next one once its listener call finishes, shortening the wait by the
 * time the listener took. The single nextPollTaskRef holds the pending future, and every hand-off
 * is a compareAndSet against the value read before scheduling. stop swaps in a shared sentinel, so
 * later init calls and in-flight polls fail with "stopped" instead of rescheduling.
 */
package com.vmware.hms.monitor.host.disallowed;

import com.vmware.hms.gateway.is.tag.TagGateway;
import com.vmware.hms.monitor.host.DisallowedTagChangeListener;
import com.vmware.hms.util.pcm.PCUtils;
import com.vmware.jvsl.sessions.net.ServerRegistry;
import com.vmware.jvsl.sessions.net.VcConnectionContext;
import com.vmware.jvsl.sessions.net.VcServer;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Monitors VC for changes of disallowed tagged managed objects.
 */
public class DisallowedTagMonitor {

    /**
     * Interval in milliseconds (30000). The next poll is scheduled POLL_INT minus the listener
     * time, so a listener slower than 30 s gives a non-positive delay, which the executor runs at
     * once.
     */
    private static final long POLL_INT = TimeUnit.SECONDS.toMillis(30L);
    /**
     * These VMODL type names are compared with ManagedObjectReference.getType() to classify tagged
     * objects and to validate the filter-spec inputs.
     */
    static final String HOST_TYPE = MoRef.getVmodlTypeName(HostSystem.class);
    private static final String DC_TYPE = MoRef.getVmodlTypeName(Datacenter.class);
    private static final String CLUSTER_TYPE = MoRef.getVmodlTypeName(ClusterComputeResource.class);

    /**
     * Marker stored by stop() and recognised by identity in getCurrentTaskOrThrow. It is already
     * complete, so cancelling it on a repeated stop() has no effect.
     */
    private static final Future<?> STOPPED_FUTURE = CompletableFuture.completedFuture(null);

    private final ServerRegistry serverRegistry;
    private final TagGateway tagGateway;
    private final DisallowedTagChangeListener listener;

    private final ScheduledExecutorService scheduledExec;

    final Logger log;
    /**
     * Holds null before init, then init's own FutureTask, then the latest submitted or scheduled
     * poll future, and STOPPED_FUTURE once stopped.
     */
    private final AtomicReference<Future<?>> nextPollTaskRef = new AtomicReference<>(null);

    public DisallowedTagMonitor(ServerRegistry serverRegistry, TagGateway tagGateway,
                                DisallowedTagChangeListener listener, ScheduledExecutorService scheduledExec,
                                Logger log) {
        this.serverRegistry = serverRegistry;
        this.tagGateway = tagGateway;
        this.listener = listener;
        this.scheduledExec = scheduledExec;
        this.log = log;
    }

    /**
     * Walks Datacenter.hostFolder, then Folder.childEntity, then ComputeResource.host. The
     * datacenter's folder and folder children are skipped, so only objects reached through "host"
     * are candidates for the results.
     */
    private static PropertyCollector.TraversalSpec getDCTraversalSpec() {
        PropertyCollector.TraversalSpec computeResourceSelectionSpec = new PropertyCollector.TraversalSpec();
        computeResourceSelectionSpec.setPath("host"); // ComputeResource#host
        computeResourceSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(ComputeResource.class)));
        computeResourceSelectionSpec.setSkip(false);

        PropertyCollector.TraversalSpec hostSelectionSpec = new PropertyCollector.TraversalSpec();
        // arbitrary name, referenced by the recursive selection spec below
        hostSelectionSpec.setName("hostFolderSpec");
        hostSelectionSpec.setPath("childEntity");
        hostSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Folder.class)));
        hostSelectionSpec.setSkip(true);
        // The named reference makes nested folders recurse into this same spec. The
        // compute-resource spec then descends into the hosts of any ComputeResource found, which
        // includes its ClusterComputeResource subtype.
        hostSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{
                new PropertyCollector.SelectionSpec(hostSelectionSpec.getName()),
                computeResourceSelectionSpec
        });

        PropertyCollector.TraversalSpec datacenterSelectionSpec = new PropertyCollector.TraversalSpec();
        datacenterSelectionSpec.setPath("hostFolder");
        datacenterSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(Datacenter.class)));
        datacenterSelectionSpec.setSkip(true);
        datacenterSelectionSpec.setSelectSet(new PropertyCollector.SelectionSpec[]{hostSelectionSpec});

        return datacenterSelectionSpec;
    }

    /**
     * A cluster needs only one hop: ClusterComputeResource.host, with the reached hosts not
     * skipped.
     */
    private static PropertyCollector.TraversalSpec getClusterTraversalSpec() {
        PropertyCollector.TraversalSpec computeResourceSelectionSpec = new PropertyCollector.TraversalSpec();
        computeResourceSelectionSpec.setPath("host"); // Cluster#host
        computeResourceSelectionSpec.setType(stringToType(MoRef.getVmodlTypeName(ClusterComputeResource.class)));
        computeResourceSelectionSpec.setSkip(false);
        return computeResourceSelectionSpec;
    }

    /**
     * Null inputs count as empty, but both being empty is rejected. Any ref whose type is not a
     * Datacenter in dcRefs, or not a ClusterComputeResource in clusterRefs, throws
     * IllegalArgumentException before a spec is built.
     */
    private static PropertyCollector.FilterSpec createFilterSpec(Set<ManagedObjectReference> dcRefs,
                                                                 Set<ManagedObjectReference> clusterRefs) {
        dcRefs = (dcRefs == null) ? Collections.emptySet() : dcRefs;
        clusterRefs = (clusterRefs == null) ? Collections.emptySet() : clusterRefs;
        if (dcRefs.isEmpty() && clusterRefs.isEmpty()) {
            throw new IllegalArgumentException("ds and cluster sets are empty");
        }
        // findFirst returns the first ref of the wrong type, and the throw inside ifPresent aborts
        // the whole call.
        dcRefs.stream()
                .filter(ref -> !DC_TYPE.equals(ref.getType()))
                .findFirst()
                .ifPresent(ref -> { throw new IllegalArgumentException(ref + " is not a DC"); });
        clusterRefs.stream()
                .filter(ref -> !CLUSTER_TYPE.equals(ref.getType()))
                .findFirst()
                .ifPresent(ref -> { throw new IllegalArgumentException(ref + " is not a Cluster"); });

        // Builds one ObjectSpec per root ref, each with a freshly built traversal spec. Datacenter
        // roots are skipped, while cluster roots are kept, so cluster objects themselves come back
        // and are dropped later by the host-type filter in process.
        PropertyCollector.ObjectSpec[] objSpec = Stream.concat(
                dcRefs.stream().map(ref -> {
                    PropertyCollector.ObjectSpec os = new PropertyCollector.ObjectSpec();
                    os.setSkip(true);
                    os.setObj(ref);
                    os.setSelectSet(new PropertyCollector.SelectionSpec[]{ getDCTraversalSpec() });
                    return os;
                }),
                clusterRefs.stream().map(ref -> {
                    PropertyCollector.ObjectSpec os = new PropertyCollector.ObjectSpec();
                    os.setSkip(false); // always include ClusterComputeResource in data
                    os.setObj(ref);
                    os.setSelectSet(new PropertyCollector.SelectionSpec[]{ getClusterTraversalSpec() });
                    return os;
                })
        ).toArray(PropertyCollector.ObjectSpec[]::new);

        // setAll(false) with no path set requests no properties, so only the HostSystem references
        // themselves are returned.
        PropertyCollector.PropertySpec hostProps = new PropertyCollector.PropertySpec();
        hostProps.setType(stringToType(MoRef.getVmodlTypeName(HostSystem.class)));
        hostProps.setAll(false);

        PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
        // Asks the collector to report root objects that no longer exist in the results rather
        // than fault the whole retrieval.
        filterSpec.setReportMissingObjectsInResults(true);
        filterSpec.setPropSet(new PropertyCollector.PropertySpec[] { hostProps });
        filterSpec.setObjectSet(objSpec);
        return filterSpec;
    }

    /**
     * Resolves a VMODL type-name string through the global type map into the TypeName that the
     * spec setters take.
     */
    private static TypeName stringToType(String objType) {
        VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
        return new TypeNameImpl(typeMap.getVmodlType(objType));
    }

    /**
     * Calling it again after a successful start returns quietly, and calling it after stop()
     * throws. Claiming the slot with compareAndSet(null, ...) makes only one caller run the start
     * task.
     */
    public void init() {
        FutureTask<?> runnableTask = new FutureTask<>(() -> {
            log.info("Starting DisallowedTagMonitor...");
            // An empty previous set with firstPoll true makes the first poll always call the
            // listener, even when nothing is disallowed.
            Runnable nextTask = this. new PollTask(Collections.emptySet(), true);
            Future<?> currentFuture = getCurrentTaskOrThrow();
            FutureTask<?> pollTask = new FutureTask<>(nextTask, null);
            // Fails only if stop() replaced this FutureTask meanwhile. The poll is then cancelled
            // and never submitted, so nothing runs after stop.
            if (!nextPollTaskRef.compareAndSet(currentFuture, pollTask)) {
                pollTask.cancel(false);
                throw new IllegalStateException("stopped");
            }
            scheduledExec.execute(pollTask);
            return null;
        });
        if (!nextPollTaskRef.compareAndSet(null, runnableTask)) {
            getCurrentTaskOrThrow();
            // error out if the task is stopped, otherwise already started
            return;
        }

        // Runs on the caller's thread. Exceptions from the callable are captured inside the
        // FutureTask and are not rethrown here.
        runnableTask.run();

        // A concurrent stop() cancels this FutureTask while it is in the slot, which is how a stop
        // racing with init surfaces to the caller.
        if (runnableTask.isCancelled()) {
            throw new IllegalStateException("stopped");
        }
    }

    /**
     * The stop is permanent: the slot never returns to null, so init can never start again.
     * cancel(false) drops a pending poll without interrupting a running one, and that running poll
     * then fails its own reschedule.
     */
    public void stop() {
         log.info("Stopping DisallowedTagMonitor...");
         Future<?> current = nextPollTaskRef.getAndSet(STOPPED_FUTURE);
         if (current != null) {
             current.cancel(false);
         }
    }

    private Future<?> getCurrentTaskOrThrow() {
        Future<?> currentFuture = nextPollTaskRef.get();
        if (currentFuture == STOPPED_FUTURE) {
            throw new IllegalStateException("stopped");
        }
        return currentFuture;
    }

    /**
     * Passes only each ref's value string, so type information is dropped. A stopped monitor, a
     * listener exception or a null return all become a failed future, with a warning logged.
     */
    private CompletableFuture<Void> invokeListener(Set<ManagedObjectReference> allDisallowedHosts) {
        try {
            getCurrentTaskOrThrow();
            return Objects.requireNonNull(listener.processDisallowedSetChanged(
                    allDisallowedHosts.stream()
                            .map(ManagedObjectReference::getValue)
                            .collect(Collectors.toSet())
            ));
        } catch (Throwable t) {
            log.warn("Listener failed to process update:\nall: '{}'", allDisallowedHosts, t);
            return CompletableFuture.failedFuture(t);
        }
    }

    /**
     * Adapts the blocking registry lookup into a future. On interrupt it restores the thread's
     * interrupt flag, and it unwraps ExecutionException to its cause.
     */
    private CompletableFuture<VcServerView> getLocalVcServerView() {
        VcServer vc;
        try {
            vc = serverRegistry.getLocalVcServer();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return CompletableFuture.failedFuture(e);
        } catch (ExecutionException e) {
            return CompletableFuture.failedFuture(e.getCause());
        }
        return CompletableFuture.completedFuture((VcServerView) vc.getAdminView());
    }

    /**
     * Each instance carries the last reported set and a first-poll flag. Instances are never
     * reused, because each run builds its successor.
     */
    class PollTask implements Runnable {

        final Set<ManagedObjectReference> prevDisallowed;
        final boolean firstPoll;

        private PollTask(Set<ManagedObjectReference> prevDisallowed, boolean firstPoll) {
            this.prevDisallowed = prevDisallowed;
            this.firstPoll = firstPoll;
        }

        @Override
        public void run() {
            // If the monitor is stopped, this throws before querying tags, and the exception stays
            // inside the executor's future.
            getCurrentTaskOrThrow();
            tagGateway.findAllManagedObjectsWithDisallowedTag()
                    .thenCompose(this::computeDisallowed)
                    .whenComplete((currentDisallowed, fault) -> {
                        CompletableFuture<Long> notifyFuture;
                        // The first poll reports an empty set even on failure, so the listener
                        // always gets an initial state. A later failure reports nothing, and its 0
                        // delay schedules the retry a full interval later.
                        if (fault != null) {
                            // log the fault
                            log.warn("Unable to compute disallowed object set.", fault);
                            // notify only on the first iteration
                            notifyFuture = firstPoll ? notify(Collections.emptySet()) :
                                    // otherwise do nothing, we'll try later
                                    CompletableFuture.completedFuture(0L);
                        } else {
                            notifyFuture = notify(currentDisallowed);
                        }
                        // notify always completes normally, because listener faults are turned
                        // into an elapsed time. For example, a listener taking 1200 ms makes the
                        // next poll start 28800 ms later.
                        notifyFuture.thenAccept(delay -> {
                            PollTask pollTask = new PollTask(
                                    fault == null ? currentDisallowed : prevDisallowed, false);
                            Future<?> currentFuture = getCurrentTaskOrThrow();
                            Future<?> nextFuture = scheduledExec.schedule(pollTask,
                                    POLL_INT - delay, TimeUnit.MILLISECONDS);
                            // The compareAndSet expects the future that was current when this poll
                            // was scheduled. If stop() swapped in the sentinel meanwhile, the new
                            // future is cancelled and polling ends.
                            if (!nextPollTaskRef.compareAndSet(currentFuture, nextFuture)) {
                                nextFuture.cancel(false);
                                // we are probably stopped
                            }
                        });
                    });
        }

        /**
         * Null or empty input yields an empty set. Directly tagged hosts seed the result, and
         * hosts under tagged clusters or datacenters are added by a collector query. If only hosts
         * are tagged, no VC call is made. For example, tagged {host-1, cluster-7}, where cluster-7
         * holds host-2, gives {host-1, host-2}.
         */
        private CompletableFuture<Set<ManagedObjectReference>> computeDisallowed(
                ManagedObjectReference[] tagged) {
            if (tagged==null || tagged.length==0){
                return CompletableFuture.completedFuture(Collections.emptySet());
            }

            Map<String, Set<ManagedObjectReference>> moByType = new HashMap<>();
            for (ManagedObjectReference moRef : tagged) {
                String type = moRef.getType();
                if (HOST_TYPE.equals(type) || CLUSTER_TYPE.equals(type) || DC_TYPE.equals(type)) {
                    moByType.computeIfAbsent(type, unused -> new HashSet<>()).add(moRef);
                } else {
                    // in our case it's not expected to happen
                    // though it's possible, e.g. if someone tags vcenter with a disallowed tag
                    log.error("Unsupported tagged type: {}", type);
                }
            }

            Set<ManagedObjectReference> hosts =
                    moByType.getOrDefault(HOST_TYPE, Collections.emptySet());
            Set<ManagedObjectReference> clusters =
                    moByType.getOrDefault(CLUSTER_TYPE, Collections.emptySet());
            Set<ManagedObjectReference> dcs =
                    moByType.getOrDefault(DC_TYPE, Collections.emptySet());

            if (clusters.isEmpty() && dcs.isEmpty()) {
                return CompletableFuture.completedFuture(hosts);
            }
            // The processor below closes over this mutable copy, so the set returned from the tag
            // grouping stays unmodified.
            Set<ManagedObjectReference> computed = new HashSet<>(hosts);
            return getLocalVcServerView().thenCompose(view -> {
                VcConnectionContext ctx = (VcConnectionContext) view.getConnectionContext();
                // A missing context throws here, inside thenCompose, which fails the returned
                // future.
                Objects.requireNonNull(ctx, "VC connection context");
                PropertyCollector pc =
                        view.createStub(PropertyCollector.class, ctx.getSic().getPropertyCollector());

                return PCUtils.retrievePCDataAsync(pc, createFilterSpec(dcs, clusters),
                        new PCUtils.PCDataAsyncProcessor<Set<ManagedObjectReference>>() {
                            @Override
                            public CompletableFuture<Boolean> process(PropertyCollector.ObjectContent[] pcData) {
                                // Keeps only HostSystem refs. Cluster roots, which the spec
                                // includes, reach this filter and are dropped.
                                Arrays.stream(pcData)
                                        .map(PropertyCollector.ObjectContent::getObj)
                                        .filter(ref -> {
                                            if (HOST_TYPE.equals(ref.getType())) {
                                                return true;
                                            }
                                            log.warn("Unexpected type for moRef: {}", ref);
                                            return false;
                                        })
                                        .forEach(computed::add);
                                return CompletableFuture.completedFuture(true);
                            }

                            @Override
                            public CompletableFuture<Set<ManagedObjectReference>> complete() {
                                return CompletableFuture.completedFuture(computed);
                            }
                        });
            });
        }

        /**
         * After the first poll an unchanged set skips the listener and reports a 0 ms delay.
         * Otherwise it times the listener call and returns the elapsed milliseconds even when the
         * listener failed, so polling continues either way.
         */
        private CompletableFuture<Long> notify(Set<ManagedObjectReference> currentDisallowed) {
            if (!firstPoll && currentDisallowed.equals(prevDisallowed)) {
                log.debug("Disallowed set has not changed.");
                return CompletableFuture.completedFuture(0L);
            }
            long startTime = System.currentTimeMillis(); // start the timer
            return invokeListener(Collections.unmodifiableSet(currentDisallowed))
                    .handle((unused, fault) -> {
                        if (fault != null) {
                            log.warn("Listener failed to process update:\nall: '{}'", currentDisallowed, fault);
                        }
                        return System.currentTimeMillis() - startTime; // stop the timer
                    });
        }
    }
}
