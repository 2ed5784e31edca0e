/*
 * AspectJ around closure whose run calls reloadGroupInstancesWithVms_aroundBody40 with a String
 * and returns null.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure41 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure41(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, String from stored slot 1.
        RecoveryManagerImpl.reloadGroupInstancesWithVms_aroundBody40((RecoveryManagerImpl)state[0],(String)state_array[1]);
        return null;
    }
}
