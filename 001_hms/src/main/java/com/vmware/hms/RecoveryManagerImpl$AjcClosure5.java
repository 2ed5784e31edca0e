/*
 * AspectJ around closure whose run calls lockSecondaryGroupEntity_aroundBody4 and returns its
 * result to the advice.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure5 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure5(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, String from stored slot 1.
        return RecoveryManagerImpl.lockSecondaryGroupEntity_aroundBody4((RecoveryManagerImpl)state[0],(String)state_array[1]);
    }
}
