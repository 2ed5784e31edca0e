/*
 * An AspectJ around closure whose run calls getConfigurationStateOnPrimary_aroundBody14 with the
 * instance from args[0] and the String in state slot 1, returning that result.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure15 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // State slot 0 is not read by this closure.
        Object[] state = (Object[]) this.state;

        return VmWaitingListConsumerJobImpl.getConfigurationStateOnPrimary_aroundBody14((VmWaitingListConsumerJobImpl) args[0], (String) state[1]);
    }
}
