package com.vmware.hms.event;

import java.util.concurrent.CompletableFuture;

/**
 * An (application level) processing handler listening on a specific implementation of {@link Event}; it is
 * registered with {@link EventService} (see {@link EventService#registerEventHandler(AsyncEventHandler)} ).
 *
 *
 */
public interface AsyncEventHandler<T extends Event<?>> {

    /**
     * @param event
     * @return {@link CompletableFuture} which is a promise to complete successfully or exceptionally this particular
     *         {@link Event}'s processing. It is the implementation's responsibility (this is a callback invoked by
     *         {@link EventService}) to complete the {@link CompletableFuture}
     */
    public CompletableFuture<Void> handleEvent(T event);

}
