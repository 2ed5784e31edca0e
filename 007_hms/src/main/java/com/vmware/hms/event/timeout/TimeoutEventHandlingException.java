/*
 * Reports that some or all handlers of one timeout event threw. It keeps each failure and the
 * total handler count so callers can tell partial failure from complete failure. For example, the
 * message reads "2 of 5 TimeoutEvent handler(s) failed to process" followed by the event.
 */
package com.vmware.hms.event.timeout;

import java.util.Collections;
import java.util.Map;

public class TimeoutEventHandlingException extends RuntimeException {

    private final int totalHandlersCount;
    private final Map<Object, RuntimeException> errors;
    private final TimeoutEvent event;

    public TimeoutEventHandlingException(TimeoutEvent event, Map<Object, RuntimeException> errors, int totalHandlersCount) {
        super(new StringBuilder()
                .append(errors.size()).append(" of ").append(totalHandlersCount).append(" TimeoutEvent handler(s) failed to process ").append(event).toString());
        this.event = event;
        // This is an unmodifiable view, not a copy, so later changes to the caller's map still
        // show through.
        this.errors = Collections.unmodifiableMap(errors);
        this.totalHandlersCount = totalHandlersCount;
    }

    public Map<Object, RuntimeException> getErrors() {
        return errors;
    }

    public int getTotalHandlersCount() {
        return totalHandlersCount;
    }

    public TimeoutEvent getEvent() {
        return event;
    }
}
