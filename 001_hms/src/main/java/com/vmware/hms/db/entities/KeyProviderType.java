/*
 * Maps key provider kinds to stable integer codes for storage. fromCode returns null for a null
 * code, returns unknown for 0, and throws IllegalStateException for any code outside 0 to 3.
 */
package com.vmware.hms.db.entities;

public enum KeyProviderType {
    unknown(0),
    vCenter(1),
    trustAuthority(2),
    nativeProvider(3);

    private final int code;

    private KeyProviderType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static KeyProviderType fromCode(Integer code) {
        if (code == null) {
            return null;
        }
        for (KeyProviderType val : values()) {
            if (val.code == code) {
                return val;
            }
        }
        throw new IllegalStateException("no " + KeyProviderType.class.getSimpleName() + " with code [" + code + "]");
    }
}
