/*
 * Turns a task, given by reference or by stub, into a CompletableFuture that completes with the
 * task's result or fails with its fault. The public entry points for vCenter tasks, HBR replica
 * tasks and direct Task stubs all build a monitor, either polling or property-collector based. The
 * monitor's getInfo and tryComplete hooks delegate to a helper that reads state, error, result and
 * progress from the matching TaskInfo type. Callers can supply an AsyncProgressMonitor, or a
 * BiConsumer wrapped by an adapter that forwards only rising progress values. The monitor kind for
 * reference-based calls comes from a configuration flag, read from a fresh facade instance on
 * every call.
 */
package com.vmware.hms.monitor.taskutil;

import com.vmware.hms.net.HbrServerView;
import com.vmware.jvsl.sessions.net.ConnectionMonitorRegistry;
import com.vmware.jvsl.sessions.net.PropertyCollectibleView;
import com.vmware.jvsl.sessions.net.ServerView;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.tasks.AbstractAsyncTaskMonitor;
import com.vmware.jvsl.util.tasks.AsyncProgressMonitor;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;

@Configurable
public class TaskMonitorFacade {
    /**
     * Defaults to false when the property is absent, which selects the property-collector monitor
     * in monitorTaskWithPropertyCollector.
     */
    @Value("${use-polling-task-monitor:false}")
    private boolean usePolling;

    /**
     * Instances exist only to read usePolling; all monitoring entry points are static.
     */
    TaskMonitorFacade() {
        //no-op
    }

    /**
     * The View bound combines a server view, which creates stubs, with property-collector and
     * connection-monitor support that PCTaskMonitor takes as its view. Both monitor variants route
     * getInfo and tryComplete to completionChecker, so they differ only in how task updates are
     * detected.
     */
    private static <TaskType extends ManagedObject, TaskInfoType, ResultType,
                View extends ServerView<?> & PropertyCollectibleView & ConnectionMonitorRegistry>
            CompletableFuture<ResultType>
            monitorTaskWithPropertyCollector(
                    ManagedObjectReference taskRef,
                    AsyncProgressMonitor<TaskInfoType> progressMonitor,
                    View pcmView,
                    TaskInfoResultHelper<TaskType, TaskInfoType, ResultType> completionChecker,
                    // Class of TaskInfoType
                    Class<? extends TaskInfoType> taskInfoClass,
                    boolean usePolling) {
        // Builds a stub of the class registered for the reference's type name. getType throws
        // before any monitor is created if the reference or its type is missing or unknown; the
        // cast to TaskType is unchecked.
        TaskType task = (TaskType) pcmView.createStub(
                TaskMonitorFacade.getType(taskRef).getTypeClass(), taskRef);
        AbstractAsyncTaskMonitor<ResultType, TaskInfoType> monitor = usePolling
                ? new PollingTaskMonitor<ResultType, TaskInfoType>(taskRef, progressMonitor) {
                    @Override
                    protected void getInfo(Future<TaskInfoType> future) {
                        completionChecker.getInfo(task, future);
                    }

                    @Override
                    protected void tryComplete(TaskInfoType ti,
                                               Consumer<ResultType> resultConsumer,
                                               Consumer<Throwable> errorConsumer) {
                        completionChecker.tryComplete(ti, resultConsumer, errorConsumer);
                    }
                }
                : new PCTaskMonitor<ResultType, TaskInfoType, View>(taskRef, progressMonitor, pcmView) {
                    @Override
                    protected void getInfo(Future<TaskInfoType> future) {
                        completionChecker.getInfo(task, future);
                    }

                    @Override
                    protected void tryComplete(TaskInfoType ti,
                                               Consumer<ResultType> resultConsumer,
                                               Consumer<Throwable> errorConsumer) {
                        completionChecker.tryComplete(ti, resultConsumer, errorConsumer);
                    }
                };

        // The returned future comes from the monitor; this method does no waiting itself.
        return monitor.startMonitorTask();
    }

    /**
     * Looks the type name up in the global VMODL type map. A null reference or type name gives
     * IllegalArgumentException. A name that maps to nothing, or to a non-managed type, fails the
     * instanceof test and gives RuntimeException.
     */
    private static ManagedObjectType getType(ManagedObjectReference ref) {
        if (ref == null || ref.getType() == null) {
            throw new IllegalArgumentException("ref");
        }
        final VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap()
                .getVmodlType(ref.getType());
        if (!(vmodlType instanceof ManagedObjectType)) {
            throw new RuntimeException("No class registered for " + ref);
        }
        return (ManagedObjectType) vmodlType;
    }

    public static <T> CompletableFuture<T> monitorVcTask(
            ManagedObjectReference taskRef,
            AsyncProgressMonitor<TaskInfo> progressMonitor,
            VcServerView vcView) {
        // A new facade is created on each call only to read the usePolling flag.
        return monitorTaskWithPropertyCollector(taskRef, progressMonitor, vcView, new VcHelper<>(),
                TaskInfo.class, new TaskMonitorFacade().usePolling);
    }

    public static <T> CompletableFuture<T> monitorVcTask(
            ManagedObjectReference taskRef,
            VcServerView vcView) {
        // The cast picks this overload's AsyncProgressMonitor variant, since a bare null would be
        // ambiguous with the BiConsumer overload. Null means no progress is reported.
        return monitorVcTask(taskRef, (AsyncProgressMonitor<TaskInfo>) null, vcView);
    }

    public static <T> CompletableFuture<T> monitorVcTask(ManagedObjectReference taskRef, BiConsumer<ManagedObjectReference, Integer> progressMonitor, VcServerView vcView) {
        // The adapter rejects a null BiConsumer through requireNonNull, so this overload throws
        // NullPointerException rather than running without progress.
        return monitorVcTask(taskRef, new TaskInfoToProgressAdapter<>(progressMonitor, new VcHelper<>()), vcView);
    }

    public static <T> CompletableFuture<T> monitorHbrTask(
            ManagedObjectReference taskRef,
            AsyncProgressMonitor<com.vmware.vim.binding.hbr.replica.TaskInfo> progressMonitor,
            HbrServerView hbrView) {
        // Same path as monitorVcTask, but with the HBR replica TaskInfo type and its helper.
        return monitorTaskWithPropertyCollector(taskRef, progressMonitor, hbrView, new HbrHelper<>(),
                com.vmware.vim.binding.hbr.replica.TaskInfo.class, new TaskMonitorFacade().usePolling);
    }

    public static <T> CompletableFuture<T> monitorHbrTask(
            ManagedObjectReference taskRef,
            HbrServerView hbrView) {
        // The cast resolves the same null ambiguity as in monitorVcTask.
        return monitorHbrTask(taskRef, (AsyncProgressMonitor<com.vmware.vim.binding.hbr.replica.TaskInfo>) null, hbrView);
    }

    public static <T> CompletableFuture<T> monitorHbrTask(ManagedObjectReference taskRef, BiConsumer<ManagedObjectReference, Integer> progressMonitor, HbrServerView hbrView) {
        // A null BiConsumer is rejected by the adapter, as for the vCenter overload.
        return monitorHbrTask(taskRef, new TaskInfoToProgressAdapter<>(progressMonitor, new HbrHelper<>()), hbrView);
    }

    /**
     * Always polls, whatever usePolling says, and reads info straight from the supplied stub. No
     * server view or type lookup is involved; only the stub's reference is passed to the monitor.
     */
    public static <T> CompletableFuture<T> monitorVimTask   (Task task, AsyncProgressMonitor<TaskInfo> progressMonitor) {
        VcHelper<T> checker = new VcHelper<>();
        PollingTaskMonitor<T, TaskInfo> monitor = new PollingTaskMonitor<T, TaskInfo>(
                task._getRef(), progressMonitor) {
            @Override
            protected void tryComplete(TaskInfo ti,
                                       Consumer<T> resultConsumer,
                                       Consumer<Throwable> errorConsumer) {
                checker.tryComplete(ti, resultConsumer, errorConsumer);
            }

            @Override
            protected void getInfo(Future<TaskInfo> future) {
                task.getInfo(future);
            }
        };
        return monitor.startMonitorTask();
    }

    public static <T> CompletableFuture<T> monitorVimTask(Task task) {
        // The cast selects the AsyncProgressMonitor overload for a null monitor.
        return monitorVimTask(task, (AsyncProgressMonitor<TaskInfo>) null);
    }

    public static <T> CompletableFuture<T> monitorVimTask(Task task, BiConsumer<ManagedObjectReference, Integer> progressMonitor) {
        // The adapter reads progress through VcHelper because Task yields vim TaskInfo.
        return monitorVimTask(task, new TaskInfoToProgressAdapter<>(progressMonitor, new VcHelper<>()));
    }

    /**
     * Holds the per-server-type logic: deciding completion from a TaskInfo, extracting the result
     * or fault, reading progress and fetching info from a task stub.
     */
    private static abstract class TaskInfoResultHelper<TaskType, TaskInfoType, ResultType> {
        /**
         * Checks for error first, then success. If the state is neither, for example still
         * running, neither consumer is called.
         */
        void tryComplete(TaskInfoType taskInfo,
                             Consumer<ResultType> resultConsumer,
                             Consumer<Throwable> errorConsumer) {
            // If the state is error but the fault is null, a RuntimeException naming the task info
            // is passed on instead, so the error consumer never receives null.
            if (completedWithError(taskInfo, err -> {
                        // Make sure to have an exception if task completed with error
                        err = err == null
                                ? new RuntimeException(
                                "Missing fault for " + taskInfo)
                                : err;
                        errorConsumer.accept(err);
                    })) {
                return;
            }
            // The cast to ResultType is unchecked due to erasure, so a result of an unexpected
            // type is only noticed where the caller uses it.
            completedSuccessfully(taskInfo, r -> resultConsumer.accept((ResultType) r));
        }

        abstract boolean completedWithError(TaskInfoType taskInfo, Consumer<Throwable> errConsumer);

        abstract boolean completedSuccessfully(TaskInfoType taskInfo, Consumer<Object> resultConsumer);

        /**
         * May return null; the progress adapter skips null values.
         */
        abstract Integer getProgress(TaskInfoType taskInfo);

        abstract void getInfo(TaskType task, Future<TaskInfoType> future);
    }

    /**
     * Same logic as VcHelper, applied to the HBR replica task, its TaskInfo and its State enum.
     */
    private static class HbrHelper<R> extends TaskInfoResultHelper<
            com.vmware.vim.binding.hbr.replica.Task,
            com.vmware.vim.binding.hbr.replica.TaskInfo, R> {
        @Override
        boolean completedWithError(com.vmware.vim.binding.hbr.replica.TaskInfo taskInfo, Consumer<Throwable> errConsumer) {
            if (taskInfo.getState() == com.vmware.vim.binding.hbr.replica.TaskInfo.State.error) {
                errConsumer.accept(taskInfo.getError());
                return true;
            }
            return false;
        }

        @Override
        boolean completedSuccessfully(com.vmware.vim.binding.hbr.replica.TaskInfo taskInfo, Consumer<Object> resultConsumer) {
            if (taskInfo.getState() == com.vmware.vim.binding.hbr.replica.TaskInfo.State.success) {
                resultConsumer.accept(taskInfo.getResult());
                return true;
            }
            return false;
        }

        @Override
        Integer getProgress(com.vmware.vim.binding.hbr.replica.TaskInfo taskInfo) {
            return taskInfo.getProgress();
        }

        @Override
        void getInfo(com.vmware.vim.binding.hbr.replica.Task task, Future<com.vmware.vim.binding.hbr.replica.TaskInfo> future) {
            task.getInfo(future);
        }
    }

    /**
     * Reads the vim TaskInfo states: error supplies getError, success supplies getResult, and any
     * other state reports nothing.
     */
    private static class VcHelper<R> extends TaskInfoResultHelper<Task, TaskInfo, R> {
        @Override
        boolean completedWithError(TaskInfo taskInfo, Consumer<Throwable> errConsumer) {
            if (taskInfo.getState() == TaskInfo.State.error) {
                errConsumer.accept(taskInfo.getError());
                return true;
            }
            return false;
        }

        @Override
        boolean completedSuccessfully(TaskInfo taskInfo, Consumer<Object> resultConsumer) {
            if (taskInfo.getState() == TaskInfo.State.success) {
                resultConsumer.accept(taskInfo.getResult());
                return true;
            }
            return false;
        }

        @Override
        Integer getProgress(TaskInfo taskInfo) {
            return taskInfo.getProgress();
        }

        @Override
        void getInfo(Task task, Future<TaskInfo> future) {
            task.getInfo(future);
        }
    }

    /**
     * Bridges per-update TaskInfo callbacks to a simple (reference, percent) callback. It keeps
     * lastProgress between updates, so one instance belongs to one monitored task.
     */
    private static class TaskInfoToProgressAdapter<TaskInfoType> implements AsyncProgressMonitor<TaskInfoType> {
        private final BiConsumer<ManagedObjectReference, Integer> delegate;
        private final TaskInfoResultHelper<?, TaskInfoType, ?> taskInfoHelper;
        /**
         * Starting at -1 lets a first progress of 0 through. For example, updates 0, 10, 10, 5, 20
         * forward only 0, 10 and 20.
         */
        private int lastProgress = -1;

        private TaskInfoToProgressAdapter(BiConsumer<ManagedObjectReference, Integer> progressMonitor, TaskInfoResultHelper<?,
                TaskInfoType, ?> taskInfoHelper) {
            this.delegate = Objects.requireNonNull(progressMonitor, "progressMonitor");
            this.taskInfoHelper = Objects.requireNonNull(taskInfoHelper, "taskInfoHelper");
        }

        @Override
        public CompletableFuture<Void> taskUpdated(ManagedObjectReference taskRef, TaskInfoType taskInfo) {
            Integer progress = taskInfoHelper.getProgress(taskInfo);
            // Only strictly larger, non-null values are forwarded, so repeated or decreasing
            // progress is dropped.
            if (progress != null && progress > lastProgress) {
                delegate.accept(taskRef, progress);
                lastProgress = progress;
            }
            // Returns an already completed future because the delegate runs synchronously and
            // there is nothing further to wait for.
            return CompletableFuture.completedFuture(null);
        }
    }



}
