/*
 * Converts timeout events to and from a stored form of type T.
 */
package com.vmware.hms.event.timeout;

public interface TimeoutEventBinding<T> {

    T serializeTimeoutEvent(TimeoutEvent event);

    TimeoutEvent deserializeTimeoutEvent(T eventData);
}
