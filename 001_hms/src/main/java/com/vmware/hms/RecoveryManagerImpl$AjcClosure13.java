/*
 * AspectJ around closure whose run calls validateGroupForRecovery_aroundBody12, with the receiver
 * taken from run's argument and the group from stored slot 1.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure13 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure13(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        RecoveryManagerImpl.validateGroupForRecovery_aroundBody12((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1]);
        // Void body, so null is returned.
        return null;
    }
}
