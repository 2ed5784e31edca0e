/*
 * AspectJ around closure whose run calls getVmNames_aroundBody26 for a SecondaryGroupImpl and
 * returns its result.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure27 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure27(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, group from stored slot 1.
        return RecoveryManagerImpl.getVmNames_aroundBody26((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1]);
    }
}
