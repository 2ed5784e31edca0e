/*
 * An AspectJ around closure whose run calls calcVmStateChanges_aroundBody6 with the instance from
 * args[0] and a String, a VmStateChanges and a boolean from state slots 1 to 3.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VmWaitingListConsumerJobImpl$AjcClosure7 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;

        // State slot 3 holds a boxed value that booleanValue unwraps for the call, and the
        // primitive boolean result is boxed again for return.
        return Conversions.booleanObject(VmWaitingListConsumerJobImpl.calcVmStateChanges_aroundBody6((VmWaitingListConsumerJobImpl) args[0], (String) state[1], (VmWaitingListConsumerJobImpl.VmStateChanges) state[2], Conversions.booleanValue(state[3])));
    }
}
