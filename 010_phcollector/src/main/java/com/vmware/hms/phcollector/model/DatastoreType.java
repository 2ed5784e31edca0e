/*
 * Names datastore kinds, and getCode returns the constant name, such as MIXED.
 */
package com.vmware.hms.phcollector.model;

public enum DatastoreType {
    UNKNOWN("(Unknown)"),
    MIXED("MIXED");

    private final String code;

    DatastoreType(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.name();
    }
}
