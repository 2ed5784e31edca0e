/*
 * Keeps the handler list supplied at construction and, when init runs, registers each handler with
 * the autowired EventService in list order, logging before and after.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.event.AsyncEventHandler;
import com.vmware.hms.event.Event;
import com.vmware.hms.event.EventService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EventHandlerRegistrar {

    private static final Logger logger = LoggerFactory
        .getLogger(EventHandlerRegistrar.class);

    @Autowired
    private EventService eventService;

    private final List<AsyncEventHandler<? extends Event<?>>> eventHandlers;

    public EventHandlerRegistrar(List<AsyncEventHandler<? extends Event<?>>> eventHandlers) {
        this.eventHandlers = eventHandlers;
    }

    /**
     * Registers all configured handlers with the event service.
     */
    private void init() {
        logger.debug("registering EventHandler(s) ...");

        // A null list counts as empty: nothing is registered and the log reports 0 handlers.
        int size = (eventHandlers != null) ? eventHandlers.size() : 0;
        for (int i = 0; i < size; i++) {
            eventService.registerEventHandler(eventHandlers.get(i));
        }

        logger.debug(size + " EventHandler(s) registered");
    }
}
