/*
 * Names replication kinds, only Vc2Vc here, and getCode returns the constant name.
 */
package com.vmware.hms.phcollector.model;

public enum ReplicationType {
    Vc2Vc;

    public String getCode() {
        return this.name();
    }
}
