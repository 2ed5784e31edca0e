/*
 * Runs a task's asynchronous work exactly once on a caller-supplied executor and records the
 * outcome. start validates its input and wraps the executor so that every submitted runnable
 * carries the task id, both in a thread-local and in the log4j thread context. It then submits
 * execute(task) and chains logging, the task error state, audit logging and user-session notices
 * onto the result. Subclasses implement execute and schedule further steps through submit or
 * getExecutor, and those steps inherit the task id through the wrapper.
 */
package com.vmware.hms.task;

import com.vmware.hms.HmsTask;
import com.vmware.hms.db.entities.FaultEntity;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.security.authentication.HmsUserSession;
import com.vmware.hms.security.authentication.HmsUserSessionLookup;
import com.vmware.hms.util.CompletableFutureUtil;
import com.vmware.jvsl.security.authentication.UserSession;
import com.vmware.jvsl.sessions.net.ThreadLocalStorage;
import com.vmware.jvsl.util.AuditDiagnosticContext;
import com.vmware.jvsl.util.AuditLogger;
import com.vmware.jvsl.util.DiagnosticContext;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class AsyncTaskWorkflow {
    private static final Logger LOGGER = LoggerFactory.getLogger("hms.AsyncTaskWorkflow");
    private static final AuditLogger AUDIT_LOGGER = AuditLogger.getLogger(AsyncTaskWorkflow.class);

    @Autowired
    private HmsUserSessionLookup hmsUserSessionLookup;

    private HmsTask task;
    protected Executor executor;
    /**
     * Set once by start, so a second call to start returns a failed future.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds the task id on threads that are running this workflow's work. decorate reads it to tag
     * each submitted runnable.
     */
    private final ThreadLocal<String> workflowTaskId = new ThreadLocal<>();

    public AsyncTaskWorkflow() {
    }

    public final CompletableFuture<Void> start(HmsTask task, Executor executor) {
        // Null arguments fail before started is set, so a later call with valid arguments can
        // still start the workflow.
        if (task == null) {
            return CompletableFutureUtil.createFailedFuture(new IllegalArgumentException("task"));
        }

        if (executor == null) {
            return CompletableFutureUtil.createFailedFuture(new IllegalArgumentException("executor"));
        }

        if (this.started.getAndSet(true)) {
            return CompletableFutureUtil.createFailedFuture(new IllegalArgumentException("Already started"));
        }

        this.task = task;
        // Wraps the executor because it needs to propagate the task
        this.executor = new ExecutorWrapper(executor);

        final ManagedObjectReference taskRef = task._getRef();
        // A task without a managed object reference gets an id of UNKNOWN-TASK- followed by a
        // random UUID.
        final String taskId = (taskRef == null) ? "UNKNOWN-TASK-" + UUID.randomUUID().toString() : taskRef.getValue();
        final String taskInfo = getTaskInfo();

        Callable<CompletableFuture<Void>> toCall = () -> {
            final HmsUserSession hmsUserSession = getHmsUserSession();
            if (hmsUserSession != null) {
                hmsUserSession.onTaskStarted(DiagnosticContext.getDiagnosticContext().getOperationId());
            }

            LOGGER.info("asyncRunTask-start {}", taskInfo);
            final CompletableFuture<Void> executeResult = execute(task);
            // A null result from execute becomes a NullPointerException, which submit turns into a
            // failed future.
            return Objects.requireNonNull(executeResult, "executeResult");
        };

        // The id must be set on this thread before submit runs. The wrapped executor calls
        // decorate on this thread, and decorate throws when no id is present. The finally block
        // removes the id again so the calling thread does not keep it.
        workflowTaskId.set(taskId);
        try {
            long startTime = System.currentTimeMillis();
            return submit(toCall)
                .whenComplete((wfResult, wfFault) -> {
                    final long elapsed = System.currentTimeMillis() - startTime;
                    if (wfFault != null) {
                        LOGGER.error("asyncRunTask-failed {}. Info {}, elapsed {}", taskRef, taskInfo, elapsed, wfFault);
                        // A failure marks the task as errored with the unpacked fault. On success
                        // the task state is left to execute.
                        task.setStateError(FaultFactory.unpackFault(wfFault));
                    } else {
                        LOGGER.info("asyncRunTask-finish {}. Info {}, elapsed {}", taskRef, taskInfo, elapsed);
                    }
                })
                .whenComplete((ignoredResult, ignoredFault) -> {
                    addToAuditLog();

                    final HmsUserSession hmsUserSession = getHmsUserSession();
                    if (hmsUserSession != null) {
                        hmsUserSession.onTaskCompleted(DiagnosticContext.getDiagnosticContext().getOperationId());
                    }
                });
        }
        finally {
            workflowTaskId.remove();
        }
    }

    /**
     * Should be overridden to execute task asynchronously.
     * The HmsTask and Executor are known at this time.
     */
    protected abstract CompletableFuture<Void> execute(HmsTask task);

    protected HmsTask getTask() {
        return this.task;
    }

    protected Executor getExecutor() {
        return this.executor;
    }

    /**
     * Returns a {@link CompletableFuture} that will be completed when given asynchronous operation completes.
     */
    protected <T> CompletableFuture<T> submit(Callable<CompletableFuture<T>> asyncWork) {
        Objects.requireNonNull(asyncWork, "asyncWork");
        // bind links the future returned by asyncWork.call to result. If call itself throws,
        // result is completed exceptionally instead.
        final CompletableFuture<T> result = new CompletableFuture<>();
        Runnable runnable = () -> {
            try {
                CompletableFutureUtil.bind(asyncWork.call(), result);
            } catch (Throwable t1) {
                LOGGER.warn("Failed to execute callable {}:", asyncWork, t1);
                result.completeExceptionally(t1);
            }
        };

        // If the executor rejects the runnable, result would never complete, so a separate failed
        // future is returned instead.
        try {
            executor.execute(runnable);
        } catch (Throwable t) {
            LOGGER.warn("Failed to submit callable {}:", asyncWork, t);
            return CompletableFutureUtil.createFailedFuture(t);
        }

        return result;
    }

    protected String getTaskInfo() {
        return "name: \"" + ((task != null) ? task.getName() : "unknown") + '"' +
            "; class: " + getClass().getName();
    }

    protected Runnable decorate(Runnable asyncWork) {
        Objects.requireNonNull(asyncWork, "asyncWork");
        // The id is captured on the submitting thread and set again on the worker thread, so
        // nested submits made from inside the work also find it.
        final String taskId = workflowTaskId.get();
        if (taskId == null) {
            throw new IllegalStateException("No taskId defined in current thread.");
        }

        return () -> {
            workflowTaskId.set(taskId);
            setupNdc(taskId);
            // The finally block clears the thread-local and the context entry so that pooled
            // threads do not carry the id into unrelated work.
            try {
                asyncWork.run();
            }
            finally {
                workflowTaskId.remove();
                releaseNdc();
            }
        };
    }

    private void setupNdc(String taskId) {
        ThreadContext.push("task=" + taskId);
    }

    private void releaseNdc() {
        // Pop only what was pushed here; drop the stack once it is empty
        ThreadContext.pop();
        if (ThreadContext.getDepth() == 0) {
            ThreadContext.removeStack();
        }
    }

    private HmsUserSession getHmsUserSession() {
        final UserSession userSession = ThreadLocalStorage.getSession();
        // When this thread has no session, no session notices are sent.
        if (userSession == null) {
            return null;
        }

        return hmsUserSessionLookup.findHmsUserSession(userSession.getKey());
    }

    private void addToAuditLog() {
        final AuditDiagnosticContext auditContext = ThreadLocalStorage.getAuditDiagnosticContext();
        if (auditContext == null) {
            return;
        }

        final String taskId = workflowTaskId.get();
        // Only the audit context that belongs to this workflow's task gets the result and an
        // entry. The entry is a failure if the task entity holds an error and a success otherwise.
        if (taskId.equals(auditContext.getTaskId())) {
            final Object taskResult = task.getInfo().getResult();
            auditContext.setResult((taskResult != null) ? taskResult.toString() : null);
            final FaultEntity fault = task.getEntity().getError();
            if (fault != null) {
                AUDIT_LOGGER.error(auditContext, AuditLogger.OperationState.FAILED, fault.getException());
            } else {
                AUDIT_LOGGER.info(auditContext, AuditLogger.OperationState.SUCCEEDED);
            }
        }
    }

    private class ExecutorWrapper implements Executor {
        private final Executor _delegate;

        ExecutorWrapper(Executor delegate) {
            this._delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            // Every command is decorated, including the first submit from start, which is why
            // start must set the task id beforehand.
            _delegate.execute(decorate(command));
        }
    }
}
