/*
 * Unchecked exception that carries a PBM failure with a message and an optional cause, so callers
 * of the PBM gateway need not declare the fault type.
 */
package com.vmware.hms.gateway.pbm;

/**
 * Represents an HMS gateway PBM error.
 */
public class PbmGatewayException extends RuntimeException {

    private static final long serialVersionUID = 1;

    /**
     * <code>true</code> if this exception was instantiated with
     * a cause whose details are not included within this
     * exception's description
     */
    private final boolean  useCause;

    /**
     * Constructs a PbmGatewayException with the specified detail message
     * and <code>cause</code>.
     *
     * @param message
     *          the detail message (has to be passed to super)
     * @param cause
     *          the cause (has to be passed to super)
     */
    public PbmGatewayException(String message, Throwable cause) {
        // The cause passed to super stays reachable through getCause(); a null cause is accepted,
        // as the blank profile id check uses.
        super(message, cause);
        //always show the cause
        useCause = true;
    }
}
