/*
 * Tracks a managed task by subscribing, through the view's property collector manager, to changes
 * in its info.state and info.progress properties. On each such change it fetches the full task
 * info through the subclass's getInfo and pushes the result to the progress monitor. Missing
 * properties, a leave update and subscription errors are pushed as errors instead. doStart opens
 * the subscription and registers a connection monitor, and doStop undoes both and cancels any
 * fetch still running. While the connection is down, a timer on the shared scheduler pushes a
 * ConnectionException once remoteConnectionLostTimeout milliseconds pass without a reconnect.
 */
package com.vmware.hms.monitor.taskutil;

import com.vmware.hms.util.pcm.UpdateHandlerWrapper;
import com.vmware.jvsl.pcm.AsyncUpdateHandler;
import com.vmware.jvsl.pcm.PropertyCollectorManager;
import com.vmware.jvsl.sessions.net.ConnectionMonitor;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.util.tasks.AbstractAsyncTaskMonitor;
import com.vmware.jvsl.util.tasks.AsyncProgressMonitor;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.MissingProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Uses property collectors to get the task info.
 */
@Configurable
abstract class PCTaskMonitor<Result, TaskInfo, View extends PropertyCollectibleView & ConnectionMonitorRegistry>
        extends AbstractAsyncTaskMonitor<Result, TaskInfo>
        implements AsyncUpdateHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(PCTaskMonitor.class);

    private static final long DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT = 10 * 60 * 1000L;
    private final PropertyCollectorManager pcm;
    private final View pcmView;
    private String pcmSubscriptionToken;
    private final MonitorImpl monitor;

    /**
     * Resolves a WSDL type name such as the task reference's type through the global VmodlTypeMap.
     * A null name fails in Validate.notNull with a NullPointerException, and a name the map does
     * not know throws IllegalArgumentException, so buildTaskInfoSpec cannot be built for an
     * unregistered type.
     */
    static TypeName getTypeName(String wsdlType) {
        Validate.notNull(wsdlType, "wsdlType");
        VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
        if (type == null) {
            throw new IllegalArgumentException("Unknown vmodl type: " + wsdlType);
        }
        return new TypeNameImpl(type);
    }

    // Timeout in milliseconds
    @Value("${remote-task-timeout:600000}")
    private Long remoteConnectionLostTimeout;

    /**
     * Runs the disconnect timeout tasks scheduled by MonitorImpl, which waits
     * remoteConnectionLostTimeout milliseconds (600000 by default, that is ten minutes).
     */
    @Autowired
    @Qualifier("scheduledThreadPool")
    private ScheduledExecutorService scheduler;

    private final static String INFO_STATE_PROP = "info.state";

    private final static String INFO_PROGRESS_PROP = "info.progress";

    /**
     * Holds the latest info fetch so doStop, which may run on another thread, can cancel it; it is
     * volatile for that cross-thread read.
     */
    private volatile CompletableFuture<TaskInfo> taskInfoFuture;

    /**
     * The manager comes from the same view that MonitorImpl registers with, so data updates and
     * connection events refer to one server session.
     */
    PCTaskMonitor(
            ManagedObjectReference taskRef,
            AsyncProgressMonitor<TaskInfo> progressMonitor,
            View pcmView) {
        super(taskRef, progressMonitor);
        this.monitor = new MonitorImpl();
        this.pcmView = pcmView;
        this.pcm = pcmView.getPropertyCollectorManager();
    }

    @Override
    protected void doStart() {
        // The token is kept only for the unsubscribe in doStop, so doStop assumes doStart has run
        // first. The null callback object is passed back to the handlers below, which ignore it.
        pcmSubscriptionToken = pcm.subscribe(
                buildTaskInfoSpec(),
                false,
                UpdateHandlerWrapper.wrap(this),
                null /* callbackObject */);
        monitor.start();
    }

    @Override
    protected void doStop() {
        pcm.unsubscribe(pcmSubscriptionToken);
        monitor.stop();
        // Reads the volatile field once so the null check and the cancel act on the same future
        // even if a new fetch replaces it meanwhile.
        CompletableFuture<TaskInfo> currentFuture = taskInfoFuture;
        if (currentFuture != null) {
            currentFuture.cancel(false);
        }
    }

    /**
     * Builds a filter that watches exactly one object, taskRef itself (skip is false so it is
     * reported), and only the two info properties rather than all of them.
     */
    PropertyCollector.FilterSpec buildTaskInfoSpec() {
        PropertySpec propSpec = new PropertySpec();
        propSpec.setType(getTypeName(this.taskRef.getType()));
        propSpec.setPathSet(new String[]{INFO_STATE_PROP, INFO_PROGRESS_PROP});
        propSpec.setAll(false);

        ObjectSpec[] objSpec = {new ObjectSpec()};
        objSpec[0].setObj(this.taskRef);
        objSpec[0].setSkip(false);

        FilterSpec filterSpec = new FilterSpec();
        // Asks the collector to report missing objects in the results, which reach
        // handleObjectUpdate through the missing set.
        filterSpec.setReportMissingObjectsInResults(true);
        filterSpec.setPropSet(new PropertySpec[] {propSpec});
        filterSpec.setObjectSet(objSpec);
        return filterSpec;
    }

    @Override
    public CompletableFuture<Void> handleObjectUpdate(
            String subscriptionToken, ObjectUpdate objUpdate, Object callbackObject) {
        MissingProperty[] missingProps = objUpdate.getMissingSet();
        if (missingProps != null && missingProps.length > 0) {
            LOGGER.warn("Received non-empty 'MissingProperty' array for {}: {}",
                    taskRef, Arrays.toString(missingProps));
            // Only the first missing property's fault is pushed; the rest appear only in the
            // warning log.
            pushError(missingProps[0].getFault());
            return CompletableFuture.completedFuture(null);
        }

        switch (objUpdate.getKind()) {
            case leave:
                LOGGER.warn("Received a 'leave' update for {}", taskRef);
                pushError(new ManagedObjectNotFound(taskRef));
                break;

            case enter:
            case modify:
                Change[] changes = objUpdate.getChangeSet();
                if (changes != null) {
                    // Returns on the first matching change, so an update that changes both state
                    // and progress triggers one fetch, not two.
                    for (Change change: changes) {
                        switch(change.getName()) {
                        case INFO_STATE_PROP:
                        case INFO_PROGRESS_PROP:
                            return getInfoAndPushUpdate();
                        }
                    }
                }
                break;
            default:
                break;
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> handleErrorUpdate(String subscriptionToken, Throwable fault, Object callbackObject) {
        pushError(fault);
        return CompletableFuture.completedFuture(null);
    }

    protected abstract void getInfo(Future<TaskInfo> future);

    private CompletableFuture<Void> getInfoAndPushUpdate() {
        // Checking isStopped after publishing the future covers a doStop that ran before the
        // assignment and so saw no future to cancel.
        CompletableFuture<TaskInfo> current = taskInfoFuture = new GetInfoHelper().startMonitorTask();
        if (isStopped()) {
            current.cancel(false);
        }
        // The returned future completes only after the info or error has been pushed, letting the
        // update handler's caller know when this update has been handled.
        return current.handle(
            (TaskInfo info, Throwable fault) -> {
                if (fault != null) {
                    pushError(fault);
                } else {
                    pushUpdate(info);
                }
                return null;
            });
    }

    /**
     * Reuses the polling monitor only for a single fetch: getInfo is delegated to the outer class
     * and tryComplete accepts every info without checking its state.
     */
    private class GetInfoHelper extends PollingTaskMonitor<TaskInfo, TaskInfo> {
        protected GetInfoHelper() {
            // No progress monitor is given because results are handled by the future returned from
            // startMonitorTask, not through progress callbacks.
            super(PCTaskMonitor.this.taskRef, null);
        }

        @Override
        protected void getInfo(Future<TaskInfo> future) {
            PCTaskMonitor.this.getInfo(future);
        }

        @Override
        protected void tryComplete(
                TaskInfo ti,
                Consumer<TaskInfo> taskInfoConsumer,
                Consumer<Throwable> errorConsumer) {
            // Completing on the first info, whatever its state, makes each fetch finish after one
            // read instead of polling until the task ends.
            taskInfoConsumer.accept(ti);
        }
    }

    /**
     * Turns connection loss into a delayed error: a disconnect starts the timer and a reconnect
     * before it fires cancels it.
     */
    private class MonitorImpl implements ConnectionMonitor {
        private String connectionSubscriptionToken;
        private volatile java.util.concurrent.Future<?> disconnectTask;

        @Override
        public void onDisconnect(String registrationID) {
            LOGGER.warn("Lost connection to server monitoring task '{}'", taskRef);
            // Each disconnect replaces the stored task, so only the latest scheduled timeout can
            // be cancelled by onConnect or stop.
            disconnectTask = scheduler.schedule(
                () -> {
                    LOGGER.warn("Disconnected timeout reached monitoring task '{}'.", taskRef);
                    pushError(new ConnectionException());
                },
                remoteConnectionLostTimeout,
                TimeUnit.MILLISECONDS);
            // Covers a stop that ran before this assignment and therefore could not cancel the new
            // timer.
            if (isStopped()) {
                disconnectTask.cancel(false);
            }
        }

        @Override
        public void onConnect(String registrationID) {
            LOGGER.debug("Restored connection to server monitoring task '{}'", taskRef);
            // The field is not reset after cancelling, so a later stop cancels an already
            // cancelled task again, which has no further effect.
            if (disconnectTask != null) {
                disconnectTask.cancel(false);
            }
        }

        @Override
        public void onCertificateChange(String registrationID) {
            // noop
        }

        void start() {
            connectionSubscriptionToken = pcmView.addMonitor(this);
        }

        void stop() {
            pcmView.removeMonitor(connectionSubscriptionToken);
            if (disconnectTask != null) {
                disconnectTask.cancel(false);
            }
        }
    }
}
