/*
 * Names server database kinds, and getCode returns the exact constant name, such as pgsql.
 */
package com.vmware.hms.phcollector.model;

public enum HmsServerDbType {
    pgsql,
    SQLServer,
    Oracle;

    public String getCode() {
        return this.name();
    }

}
