/*
 * Provides named locks backed by HmsAsyncLock objects that LockObjectMap looks up by token. On the
 * blocking path, lock overloads turn an entity or string into a token, build an owner string from
 * the caller's stack frames, and acquire with a timeout. Each hold is recorded in a per-thread map
 * of LockInfo counts, and release decrements the count and unlocks. On the async path,
 * asyncExecuteLocked queues work on the lock and runs the callable on the given executor once the
 * lock is granted. A scheduled timeout races that run through shared atomic references, so only
 * one of them completes the returned future. Both paths use the same thread-local map, so blocking
 * lock and release calls inside an async callable see its token as held.
 */
package com.vmware.hms.db;

import com.vmware.hms.db.entities.EventMonitorEntity;
import com.vmware.hms.db.entities.LockingFailedException;
import com.vmware.hms.db.entities.ManagedObjectEntity;
import com.vmware.hms.util.HmsAsyncLock;
import com.vmware.hms.util.LockObjectMap;
import com.vmware.jvsl.sessions.db.entitites.VmomiServerEntityBase;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.jvsl.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocksManager provides methods to acquire, release locks.
 *
 */
public class LocksManager
{
    /**
     * log object
     */
    private static final Logger log = LoggerFactory.getLogger("hms.db.locking");

    /**
     * used by getCallerId(), to get at least two stack trace elements
     */
    private static final int CALLER_ID_STACK_ELEMENT_COUNT = 2;

    /**
     * used to exclude stack frames in LocksManager, as it makes more sense to
     * return the caller info than the way from LocksManager.
     */
    protected final String EXCLUDE_FRAMES = this.getClass().getName();

    /**
     * default timeout (in seconds) to be used whenever the lock call is made
     * without explicit timeout parameter.
     */
    protected final long defaultLockTimeout;

    /**
     * default timeout (in seconds) to be used in asynchronous locking operations.
     */
    protected final long defaultAsyncLockTimeout;

    /**
     * the default executor used in re-try mechanism
     */
    protected final Executor defaultRetryExec;

    /**
     * the scheduled executor used for timeout management
     */
    protected final ScheduledExecutorService scheduledExecutor;

    /**
     * The constructor.
     *
     * @param defaultLockTimeout the default timeout for the {@code .lock(...)} and blocking
     *     {@code *.executeLocked(...)} methods.
     * @param defaultAsyncLockTimeout the default timeout for the async {@code *.executeLocked(...)}
     *     methods
     * @param defaultRetryExec this is the default executor for the async methods re-try
     *     mechanism
     */
    public LocksManager(
        long                    defaultLockTimeout,
        long                    defaultAsyncLockTimeout,
        Executor                defaultRetryExec,
        ScheduledExecutorService scheduledExecutor)
    {
        this.defaultLockTimeout = defaultLockTimeout;
        this.defaultAsyncLockTimeout = defaultAsyncLockTimeout;
        this.defaultRetryExec = defaultRetryExec;
        this.scheduledExecutor = scheduledExecutor;
    }

    /**
     * Per-thread record of one held token. acquireCount is the number of unreleased lock calls
     * this thread made on it, and the lock reference lets release unlock without another
     * LockObjectMap lookup. Only its owning thread touches it, so the count is not synchronized.
     */
    private static final class LockInfo
    {
        final String id;
        final HmsAsyncLock lock;
        int acquireCount = 0;

        private LockInfo(String id, HmsAsyncLock lock)
        {
            this.id = id;
            this.lock = lock;
        }

        @Override
        public String toString()
        {
            return "LockInfo{"
                 + "id='" + id + '\''
                 + ", acquireCount=" + acquireCount
                 + '}';
        }
    }

    /**
     * Maps token to LockInfo for the current thread; every path removes the thread-local once the
     * map is empty, so a thread holding nothing keeps no map.
     */
    private static final ThreadLocal<Map<String, LockInfo>> LOCKS_BY_ID =
            ThreadLocal.withInitial(HashMap::new);

    /**
     * Locks the lock object with the specified {@code lockToken}, and registers it to
     * the 'locksById' thread local map.
     *
     * @param lockToken the token representing the object to be locked
     * @param timeout CANNOT be less than 0
     * @param timeoutUnit
     * SHOULD be a TimeUnit bigger than MILLISECONDS
     */
    public void lock(String owner, String lockToken, long timeout, TimeUnit timeoutUnit)
        throws LockingFailedException
    {
        // Rejects a null or empty token before the thread-local map is touched.
        Validate.notEmpty(lockToken);

        Map<String, LockInfo> locksById = LOCKS_BY_ID.get();
        // Holding any other token while asking for this one is only logged and still allowed;
        // re-acquiring the single token already held is not logged.
        if (locksById.size() > 1 || (locksById.size() == 1 && !locksById.containsKey(lockToken))) {
            log.warn("This thread tries to acquire lock: {}.  Held locks: {}", lockToken, locksById);
        }

        HmsAsyncLock lockObject = LockObjectMap.instance().getAsyncLock(lockToken);
        // Called on every acquisition, including repeats of a held token, so each successful lock
        // must be matched by one release.
        boolean locked = lockObject.tryLock(owner, timeout, timeoutUnit);
        if (!locked) {
            // get() above may have just created an empty map; removing it leaves no per-thread
            // state behind after a failed attempt.
            if (locksById.isEmpty()) {
                LOCKS_BY_ID.remove();
            }
            throw new LockingFailedException("Failed to write-lock object: " + lockToken, lockToken);
        }

        // The first hold creates the record and later ones reuse it; e.g. two lock calls give
        // acquireCount 2, and the record is dropped only after the second release.
        LockInfo li = locksById.computeIfAbsent(lockToken, id -> new LockInfo(id, lockObject));
        ++li.acquireCount;
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     * Uses default timeout.
     *
     * @param entity a {@link ManagedObjectEntity}
     *
     * @return object mo_value as lock object
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(ManagedObjectEntity entity)
    {
        return lock(entity, defaultLockTimeout, TimeUnit.SECONDS);
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     *
     * @param entity a {@link ManagedObjectEntity}
     * @param timeout CANNOT be less than 0
     * @param timeoutUnit SHOULD be a TimeUnit bigger than MILLISECONDS
     *
     * @return object mo_value as lock object
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(ManagedObjectEntity entity, long timeout, TimeUnit timeoutUnit)
    {
        // The token is the entity's mo value exactly as returned.
        return lock(entity.getMoValue(), timeout, timeoutUnit);
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     * Uses default timeout.
     *
     * @param entity a {@link VmomiServerEntityBase}
     *
     * @return "&lt;canonical class name&gt;:&lt;VmomiServerEntityBase.uuid&gt;" as lock object
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(VmomiServerEntityBase entity)
    {
        return lock(entity, defaultLockTimeout, TimeUnit.SECONDS);
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     *
     * @param entity a {@link VmomiServerEntityBase}
     * @param timeout CANNOT be less than 0
     * @param timeoutUnit SHOULD be a TimeUnit bigger than MILLISECONDS
     *
     * @return "&lt;canonical class name&gt;:&lt;VmomiServerEntityBase.uuid&gt;" as lock object
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(VmomiServerEntityBase entity, long timeout, TimeUnit timeoutUnit)
    {
        // Produces tokens like "<canonical class name>:<uuid>", so equal uuids on different entity
        // classes never share a lock.
        String lockId = entity.getClass().getCanonicalName() + ":" + entity.getUuid();
        return lock(lockId, timeout, timeoutUnit);
    }

    /**
     * Locks an {@link EventMonitorEntity} by its class name and id, using the default timeout.
     *
     * @param entity an {@link EventMonitorEntity}
     * @return "&lt;canonical class name&gt;:&lt;id&gt;" as lock object
     */
    public String lock(EventMonitorEntity entity)
    {
        // Same token shape as for the entity overload above, keyed by id, and it always uses the
        // default timeout.
        String lockId = entity.getClass().getCanonicalName() + ":" + entity.getId();
        return lock(lockId);
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     * Uses default timeout.
     *
     * @param lockId the specified lock token
     * @return the specified lock token
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(String lockId)
    {
        return lock(lockId, defaultLockTimeout, TimeUnit.SECONDS);
    }

    /**
     * See {@link #lock(String, String, long, TimeUnit)}.
     *
     * @param lockId the specified lock token
     * @param timeout CANNOT be less than 0
     * @param timeoutUnit SHOULD be a TimeUnit bigger than TimeUnit.MILLISECONDS
     * @return the specified lock token
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public String lock(String lockId, long timeout, TimeUnit timeoutUnit)
        throws LockingFailedException
    {
        // Fails before any stack walk or lock lookup.
        if (StringUtil.isTrimmedEmptyOrNull(lockId)) {
            throw new IllegalArgumentException("Bad or missing lockId");
        }
        // The owner string comes from getCallerId, so it names the calling code rather than this
        // class.
        lock(getCallerId(lockId), lockId, timeout, timeoutUnit);
        return lockId;
    }

    /**
     * Releases the specified lock if not already released within the current thread.
     *
     * @param lockToken lockToken that identifies the lock to be released
     */
    public void release(String lockToken)
    {
        // A null token only logs a warning; nothing is unlocked.
        if (lockToken == null) {
            log.warn("This thread tried to release a null lock token");
            return;
        }

        Map<String, LockInfo> locksById = LOCKS_BY_ID.get();
        LockInfo li = locksById.get(lockToken);
        if (li == null) {
            // Releasing a token this thread does not hold only logs, so another thread's hold on
            // the same lock is never unlocked from here.
            log.error("This thread tries to release un-held lock " + lockToken);
            if (locksById.isEmpty()) {
                LOCKS_BY_ID.remove();
            }
            return;
        }

        // Unlocks on every release to match the tryLock made on every lock; the record stays until
        // its count reaches zero.
        li.lock.unlock();

        if (--li.acquireCount == 0) {
            locksById.remove(lockToken);
            if (locksById.isEmpty()) {
                LOCKS_BY_ID.remove();
            }
        }
    }

    /**
     * Runs the {@link Runnable} in a locked Section.
     * It first locks (from the calling thread) the specified lockToken, then
     * runs (in the calling thread) critical section, then unlocks the object.
     * Locking mechanism is the same as lock() - so re-entrant lock requests are
     * allowed from the same thread.
     *
     * @param timeout cannot be less than 0
     * @param timeoutUnit SHOULD be a TimeUnit bigger than MILLISECONDS
     *
     * @throws LockingFailedException when we fail to acquire a lock.
     */
    public void lock(
        String owner,
        String lockToken,
        Runnable runLocked,
        long timeout,
        TimeUnit timeoutUnit)
        throws LockingFailedException
    {
        // Checked before locking, so a null action never takes the lock.
        Validate.notNull(runLocked, "runLocked", new Object[0]);

        lock(owner, lockToken, timeout, timeoutUnit);
        // If lock throws, nothing was acquired and release is skipped; once acquired, finally
        // releases even when the action throws.
        try {
            runLocked.run();
        } finally {
            release(lockToken);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Methods using the async lock and the execution logic.
    //
    /////////////////////////////////////////////////////////////////////////

    @Deprecated
    public <T> CompletableFuture<T> asyncExecuteLocked(
        String owner,
        String lockToken,
        Callable<T> call)
    {
        // Uses the default retry executor, and through the next overload the default async timeout
        // in seconds.
        return asyncExecuteLocked(owner, lockToken, call, defaultRetryExec);
    }

    @Deprecated
    public <T> CompletableFuture<T> asyncExecuteLocked(String lockToken, Callable<T> call)
    {
        return asyncExecuteLocked(getCallerId(lockToken), lockToken, call);
    }

    /**
     * @return Future<Void> for the operation
     */
    @Deprecated
    public CompletableFuture<Void> asyncExecuteLocked(
        String owner,
        String lockToken,
        Runnable run)
    {
        // Executors.callable wraps the Runnable to return null, so the future completes with null.
        return asyncExecuteLocked(owner, lockToken, Executors.callable(run, null));
    }

    /**
     * Asynchronously obtains a lock with {@code lockToken} and executes an action as soon as the
     * lock is acquired. The action is executed on the provided {@code executor}.
     *
     * @param owner is the client: "class name: line number: method".
     * @param lockToken the lock id.
     * @param run the action to be executed.
     * @param executor the executor to be used for all executions.
     * @return a {@link CompletableFuture} that gets resolved upon completion of the action. The
     *     CompletableFuture is guaranteed to complete on the same executor as where the action was
     *     executed.
     */
    public CompletableFuture<Void> asyncExecuteLocked(
        String owner,
        String lockToken,
        Runnable run,
        Executor executor)
    {
        return asyncExecuteLocked(owner, lockToken, Executors.callable(run, null), executor);
    }

    /**
     * Asynchronously obtains a lock with {@code lockToken} and executes {@code callable} on a
     * lock-owning thread as soon as the lock is acquired. The callable is executed in a different
     * thread from the thread where {@code .asyncExecuteLocked()} is called. The asynchronous
     * completion of a provided callable might coincide with the callable completion.
     *
     * @param owner is the client: "class name: line number: method".
     * @param lockToken the lock id. If the provided lock id is not sufficiently unique, then it
     *     might cause unnecessary streching of the lock, and other negative effecs.
     * @param executeLockedCallable the action to be executed.
     * @param executor the executor to be used for all executions.
     * @return a {@link CompletableFuture} that gets resolved after acquiring the lock for the
     *     provided lock-owning thread. But gets completed exceptionally if the lock acquisition or
     *     execution of an action fails.
     */
    public <T> CompletableFuture<T> asyncExecuteLocked(
        String owner,
        String lockToken,
        Callable<T> executeLockedCallable,
        Executor executor)
    {
        return asyncExecuteLocked(
                owner,
                lockToken,
                executeLockedCallable,
                executor,
                defaultAsyncLockTimeout,
                TimeUnit.SECONDS);
    }

    /**
     * Asynchronously obtains a lock with {@code lockToken} and executes {@code callable} on a
     * lock-owning thread as soon as the lock is acquired. The callable is executed in a different
     * thread from the thread where {@code .asyncExecuteLocked()} is called. The asynchronous
     * completion of a provided callable might coincide with the callable completion.
     *
     * @param owner is the client: "class name: line number: method".
     * @param lockToken the lock id.
     * @param executeLockedCallable the action to be executed.
     * @param executor the executor to be used for all executions.
     * @param timeout provided to wait at most for the specified time until {@code timeoutUnit} to acquire the lock.
     * @param timeoutUnit the time units of the {@code timeout}.
     * @return a {@link CompletableFuture} that gets resolved after acquiring the lock for the
     *     provided lock-owning thread. But gets completed exceptionally if the lock acquisition or
     *     execution of an action fails. The {@link CompletableFuture} is guaranteed to be completed
     *     exceptionally with the {@link TimeoutException} if the execution does not start within
     *     {@code timeout} of {@code timeoutUnit}.
     */
    public <T> CompletableFuture<T> asyncExecuteLocked(
        String owner,
        String lockToken,
        Callable<T> executeLockedCallable,
        Executor executor,
        long timeout,
        TimeUnit timeoutUnit)
    {
        Validate.notNull(executeLockedCallable, "callable", new Object[0]);
        Validate.notNull(executor, "executor", new Object[0]);

        // resultHandle is what the caller gets. resultGuardRef also holds it, so whichever of the
        // timeout task and runLocked takes it first with getAndSet owns completion, and the other
        // finds null.
        CompletableFuture<T> resultHandle = new CompletableFuture<>();
        AtomicReference<CompletableFuture<T>> resultGuardRef = new AtomicReference<>(resultHandle);

        Future<?> timeoutTask =
                scheduledExecutor.schedule(
                        () -> {
                            CompletableFuture<?> resultFuture = resultGuardRef.getAndSet(null);
                            // Null means runLocked has already claimed the future; done means the
                            // caller completed or cancelled it.
                            if (resultFuture == null || resultFuture.isDone()) {
                                // Cancelled
                                return;
                            }

                            // The exceptional completion is handed to the caller's executor, so
                            // dependent stages run there and not on the scheduler thread.
                            executor.execute(
                                    () -> {
                                        // completeExceptionally returns false if the future was
                                        // completed in the meantime, so the warning appears only
                                        // when the timeout actually won.
                                        if (resultFuture.completeExceptionally(
                                                new TimeoutException())) {
                                            log.warn(
                                                    "Timeout occurred for {} waiting for lock id {}.",
                                                    owner,
                                                    lockToken);
                                        }
                                    });
                        },
                        timeout,
                        timeoutUnit);

        // Clearing this reference lets the callable be garbage collected once the future
        // completes, even while runLocked still waits in the lock's queue.
        AtomicReference<Callable<T>> callableGCGuardRef = new AtomicReference<>(executeLockedCallable);

        resultHandle.whenComplete(
                (ignoreResult, ignoreExc) -> {
                    // Any completion, including a cancel by the caller, stops the timeout and
                    // drops both references; a later runLocked then finds nothing to run.
                    timeoutTask.cancel(false);
                    callableGCGuardRef.lazySet(null);
                    resultGuardRef.lazySet(null);
                });

        HmsAsyncLock lockObject = LockObjectMap.instance().getAsyncLock(lockToken);

        Runnable runLocked = () -> {
            // cancel returns false once the timeout task has started or finished, and also if
            // whenComplete already cancelled it, so the callable is skipped in both cases.
            if (!timeoutTask.cancel(false)) {
                // Timeout has been triggered, do not execute runLocked.
                return;
            }

            CompletableFuture<T> resultFuture = resultGuardRef.getAndSet(null);
            Callable<T> callable = callableGCGuardRef.getAndSet(null);
            // Covers the caller completing or cancelling the future between the cancel above and
            // this getAndSet.
            if (resultFuture == null || resultFuture.isDone()) {
                log.warn("{} cancelled execution. Lock id: {}", owner, lockToken);
                return;
            }

            // Registers the hold in this executor thread's map, so lock and release calls made
            // inside the callable treat the token as already held and only adjust the count.
            Map<String, LockInfo> locksById = LOCKS_BY_ID.get();
            if (!locksById.isEmpty()) {
                log.warn("'locksById' is not empty: {}", locksById);
            }
            LockInfo li = locksById.computeIfAbsent(lockToken, id -> new LockInfo(id, lockObject));
            ++li.acquireCount;

            Runnable notify;
            try {
                // The outcome is captured but the future is not completed yet, so dependents never
                // run while the bookkeeping below is unfinished.
                T result = callable.call();
                notify = () -> resultFuture.complete(result);
            } catch (Throwable t) {
                log.warn("Calling {} failed. Owner: {}. Lock id: {}", callable, owner, lockToken, t);
                notify = () -> resultFuture.completeExceptionally(t);
            } finally {
                // Zero is the expected count; any other value means the callable left its own lock
                // calls on this token unbalanced.
                if (--li.acquireCount == 0) {
                    LockInfo newInfo;
                    // If the callable released the token and locked it again, the map holds a
                    // newer record that must not be removed.
                    if ((newInfo = locksById.get(lockToken)) != li) {
                        log.warn(
                                "Lock {} has been released prematurely. New info: {}.",
                                lockToken,
                                newInfo);
                    } else {
                        locksById.remove(lockToken);
                    }
                    if (locksById.isEmpty()) {
                        // Fetched again because a release inside the callable may already have
                        // removed the thread-local, in which case get() returns a fresh map rather
                        // than locksById.
                        Map<String, LockInfo> current = LOCKS_BY_ID.get();
                        if (current != locksById) {
                            log.warn(
                                    "Lock {} released too many times. New locks: map {}.",
                                    lockToken,
                                    current);
                        }
                        if (current.isEmpty()) {
                            LOCKS_BY_ID.remove();
                        }
                    } else {
                        log.warn("'locksById' is not empty: {}", locksById);
                    }
                } else {
                    log.warn("Unexpected lock acquire count {}", li);
                }
            }

            // Skips notifying if the caller completed the future during the call; otherwise
            // completion runs on the executor, as the timeout path does.
            if (!resultFuture.isDone()) {
                executor.execute(notify);
            }
        };

        // Returns at once; runLocked runs later on the executor once the lock is granted, or the
        // timeout fails the future first.
        lockObject.asyncLock(owner, runLocked, executor);
        return resultHandle;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Private utility methods.
    //
    /////////////////////////////////////////////////////////////////////////

    private String getCallerId(String lockId)
    {
        // Joins up to two frames from outside EXCLUDE_FRAMES with commas as file:line:method and
        // appends the token, e.g. "A.java:10:foo,B.java:20:bar(vm-42)".
        StringBuilder callerId = new StringBuilder();
        for (StackTraceElement caller : Exceptions.getCallerElements(CALLER_ID_STACK_ELEMENT_COUNT,
                new String[] { EXCLUDE_FRAMES })) {
            if (callerId.length() != 0) {
                callerId.append(',');
            }
            callerId.append(caller.getFileName())
                    .append(":")
                    .append(caller.getLineNumber())
                    .append(":")
                    .append(caller.getMethodName());
        }
        callerId.append("(").append(lockId).append(")");
        return callerId.toString();
    }


}
