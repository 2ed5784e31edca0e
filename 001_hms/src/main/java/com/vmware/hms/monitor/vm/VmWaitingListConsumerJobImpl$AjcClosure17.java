/*
 * An AspectJ around closure whose run calls findGroupByVm_aroundBody16 with the instance from
 * args[0] and the String in state slot 1, returning that result.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure17 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // State slot 0 is not read by this closure.
        Object[] state = (Object[]) this.state;

        return VmWaitingListConsumerJobImpl.findGroupByVm_aroundBody16((VmWaitingListConsumerJobImpl) args[0], (String) state[1]);
    }
}
