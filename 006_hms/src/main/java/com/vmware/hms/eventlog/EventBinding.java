package com.vmware.hms.eventlog;

import com.vmware.hms.event.Event;

/**
 * Serializes {@link Event}-s from {@link Event} objects into messages (and from messages into objects)
 *
 *
 */
public interface EventBinding<T> {

    /**
     * @param event
     * @return serialized representation of the supplied Event
     */
    public T serializeEvent(Event<?> event);

    /**
     * @param message
     * @return Event representation of the supplied message
     */
    public Event<?> deserializeEvent(T message);

}
