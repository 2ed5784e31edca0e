/*
 * Unchecked exception for a tagging call whose target object is missing; it keeps that object's
 * identifier, bracketed, as the message.
 */
package com.vmware.hms.gateway.is.tag;

public class ObjectNotFound extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String object;

    public ObjectNotFound(String object, Throwable cause) {
        super("[" + object + "]", cause);
        this.object = object;
    }

    public String getObject() {
        return object;
    }
}
