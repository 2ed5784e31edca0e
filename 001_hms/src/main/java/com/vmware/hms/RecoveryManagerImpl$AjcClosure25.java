/*
 * AspectJ around closure whose run calls addGroupVmDatastores_aroundBody24 and returns its result.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure25 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure25(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument; the Set in stored slot 2 is passed on as a raw Set.
        return RecoveryManagerImpl.addGroupVmDatastores_aroundBody24((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1],(Set)state_array[2]);
    }
}
