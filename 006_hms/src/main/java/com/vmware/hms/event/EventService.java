package com.vmware.hms.event;

/**
 *
 * Logs events and dispatches them to the registered {@link AsyncEventHandler}-s.<br>
 *
 *
 */
public interface EventService {

    /**
     * Stores the {@link Event} to be passed to the {@link AsyncEventHandler}-s registered with
     * {@link #registerEventHandler(AsyncEventHandler)} which handle this particular {@link Event}
     *
     * @param event
     */
    public void logEvent(Event<?> event);

    /**
     * @param eventHandler
     * @see Event
     */
    public void registerEventHandler(AsyncEventHandler<? extends Event<?>> eventHandler);

    public void unregisterEventHandler(AsyncEventHandler<? extends Event<?>> eventHandler);

}
