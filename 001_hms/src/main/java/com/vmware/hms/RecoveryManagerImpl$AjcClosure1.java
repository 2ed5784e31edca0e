/*
 * AspectJ around closure that, when run, calls getRecoveredByInternal_aroundBody0 and returns its
 * result.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure1 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument array, String from stored slot 1.
        return RecoveryManagerImpl.getRecoveredByInternal_aroundBody0((RecoveryManagerImpl)state[0],(String)state_array[1]);
    }
}
