/*
 * An AspectJ around closure whose run calls findGroupEntityWrapper_aroundBody0 with the instance
 * from args[0] and the String in state slot 1, returning that result.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * State slot 0 is never read; the instance comes from the run arguments.
 */
public class VmWaitingListConsumerJobImpl$AjcClosure1 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;

        return VmWaitingListConsumerJobImpl.findGroupEntityWrapper_aroundBody0((VmWaitingListConsumerJobImpl) args[0], (String) state[1]);
    }
}
