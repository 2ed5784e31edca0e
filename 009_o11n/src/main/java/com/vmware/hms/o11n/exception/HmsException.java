/*
 * Unchecked exception carrying a message, a cause, or both; each constructor passes straight
 * through to RuntimeException.
 */
package com.vmware.hms.o11n.exception;

public class HmsException extends RuntimeException {
    private static final long serialVersionUID = -5821659559092301792L;

    public HmsException(String message, Throwable cause) {
        super(message, cause);
    }

    public HmsException(Throwable cause) {
        super(cause);
    }

    public HmsException(String message) {
        super(message);
    }
}
