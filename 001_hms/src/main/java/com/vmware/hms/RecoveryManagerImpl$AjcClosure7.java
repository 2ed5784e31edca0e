/*
 * AspectJ around closure whose run calls updateRecoveredBy_aroundBody6 with two Strings and
 * returns null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure7 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure7(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument; the Strings from stored slots 1 and 2.
        RecoveryManagerImpl.updateRecoveredBy_aroundBody6((RecoveryManagerImpl)state[0],(String)state_array[1],(String)state_array[2]);
        return null;
    }
}
