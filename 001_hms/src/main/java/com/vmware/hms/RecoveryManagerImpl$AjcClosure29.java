/*
 * AspectJ around closure whose run calls getVmVirtualHardwareVersion_aroundBody28 and returns
 * whatever it yields to the advice.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure29 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure29(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, group from stored slot 1.
        return RecoveryManagerImpl.getVmVirtualHardwareVersion_aroundBody28((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1]);
    }
}
