/*
 * Lifecycle states of a timeout event log, each paired with the integer code that queries store
 * and compare. Codes must therefore stay unique and unchanged.
 */
package com.vmware.hms.eventlog.timeout;

public enum ProcessingState {
    UNPROCESSED_TIMEOUT(0),
    UNPROCESSED_RESTART(1),
    UNPROCESSED_TIMEOUT_AND_RESTART(2),
    PENDING(3),
    PROCESSED(4),
    PARTIALLY_PROCESSED(5),
    POISON(6);

    private final int code;
    ProcessingState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ProcessingState fromCode(int code) {
        for (ProcessingState val : values()) {
            if (val.code == code) {
                return val;
            }
        }
        // An unknown code fails at once rather than mapping to a default state.
        throw new IllegalStateException("no " + ProcessingState.class.getSimpleName() + " with code [" + code + "]");
    }
}
