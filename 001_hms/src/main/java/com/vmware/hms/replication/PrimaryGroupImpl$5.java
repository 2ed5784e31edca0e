/*
 * Maps IdGenerator.ManagedObjectIdType ordinals to case numbers so code can switch on that enum by
 * int; only GROUP is set, to 1.
 */
package com.vmware.hms.replication;

import com.vmware.hms.util.IdGenerator;

/* synthetic */ class PrimaryGroupImpl$5 {
    static final /* synthetic */ int[] $SwitchMap$com$vmware$hms$util$IdGenerator$ManagedObjectIdType = new int[IdGenerator.ManagedObjectIdType.values().length];

    static {
        // A NoSuchFieldError is swallowed so the class still loads, leaving that slot at 0.
        try {
            $SwitchMap$com$vmware$hms$util$IdGenerator$ManagedObjectIdType[IdGenerator.ManagedObjectIdType.GROUP.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
