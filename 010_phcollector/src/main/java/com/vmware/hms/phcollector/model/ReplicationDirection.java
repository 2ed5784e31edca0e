/*
 * Names replication directions, and getCode returns the constant name, INCOMING or OUTGOING.
 */
package com.vmware.hms.phcollector.model;

public enum ReplicationDirection {
    INCOMING,
    OUTGOING;

    public String getCode() {
        return this.name();
    }
}
