/*
 * Names pairing kinds, LOCAL or VC2VC, and getCode returns the constant name.
 */
package com.vmware.hms.phcollector.model;

public enum PairingType {
    LOCAL,
    VC2VC;

    public String getCode() {
        return this.name();
    }
}
