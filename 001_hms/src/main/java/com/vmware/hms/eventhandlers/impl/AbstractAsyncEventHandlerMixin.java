/*
 * Lets event handlers run work asynchronously while holding a named lock. Every method passes its
 * work, a token and an owner tag to the injected LocksManager along with the injected executor,
 * then returns the future that call produces. The two-argument forms build the tag from the
 * runtime class name and the token, so subclasses only need to supply the token.
 */
package com.vmware.hms.eventhandlers.impl;

import com.vmware.hms.db.LocksManager;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract mixin that can be inherited by EventHandler
 * implementations to run work asynchronously while holding
 * a lock:
 * <ul>
 * <li>Obtain locks over the event object uuids.
 * <li>Execute some operation by holding the locks.
 * </ul>
 */
public abstract class AbstractAsyncEventHandlerMixin {
    
    /**
     * Injected by Spring, and it must be set before any asyncExecuteLocked call, because every
     * overload dereferences it.
     */
    @Autowired
    protected LocksManager lockManager;
    
    /**
     * The qualifier selects the incomingEventHandlerThreadPool bean, so all locked work from
     * handlers using this mixin is queued on that one named pool.
     */
    @Autowired
    @Qualifier("incomingEventHandlerThreadPool")
    protected Executor executor;

    /**
     * Obtain lock for {@code lockToken} and execute the given
     * {@link Runnable} on the incoming event handler executor.
     * 
     * @param tag owner of the lock
     * @param lockToken token to lock on
     * @param runLocked work to run while holding the lock
     * @return future completed when the work is done
     */
    protected CompletableFuture<Void> asyncExecuteLocked(String tag, String lockToken, Runnable runLocked) {
        // Runnable work yields a future of Void; LocksManager decides how waiting for the lock and
        // any failure reach that future.
        return this.lockManager.asyncExecuteLocked(tag, lockToken, runLocked, executor);
    }
    
    /**
     * Obtain lock for {@code lockToken} and execute the given
     * {@link Runnable} on the incoming event handler executor.
     * The lock owner is derived from the class name and the token.
     * 
     * @param lockToken token to lock on
     * @param runLocked work to run while holding the lock
     * @return future completed when the work is done
     */
    protected CompletableFuture<Void> asyncExecuteLocked(String lockToken, Runnable runLocked) {
        // getClass() returns the concrete subclass, so for a handler class FooHandler and token
        // abc the tag is FooHandler.handleEvent(abc).
        return this.lockManager.asyncExecuteLocked(this.getClass().getSimpleName() + ".handleEvent("+lockToken+")", lockToken, runLocked, executor);
    }
    
    /**
     * Obtain lock for {@code lockToken} and execute the given
     * {@link Callable} on the incoming event handler executor.
     * 
     * @param tag owner of the lock
     * @param lockToken token to lock on
     * @param callable work to call while holding the lock
     * @return future holding the result of the call
     */
    protected <T> CompletableFuture<T> asyncExecuteLocked(String tag, String lockToken, Callable<T> callable) {
        // Same delegation as the Runnable form, except the callable's result becomes the value of
        // the returned future.
        return this.lockManager.asyncExecuteLocked(tag, lockToken, callable, executor);
    }
    
    /**
     * Obtain lock for {@code lockToken} and execute the given
     * {@link Callable} on the incoming event handler executor.
     * The lock owner is derived from the class name and the token.
     * 
     * @param lockToken token to lock on
     * @param callable work to call while holding the lock
     * @return future holding the result of the call
     */
    protected <T> CompletableFuture<T> asyncExecuteLocked(String lockToken, Callable<T> callable) {
        // Builds the tag exactly as the Runnable overload does, so both forms report the same
        // owner for one token.
        return this.lockManager.asyncExecuteLocked(this.getClass().getSimpleName() + ".handleEvent("+lockToken+")", lockToken, callable, executor);
    }

}
