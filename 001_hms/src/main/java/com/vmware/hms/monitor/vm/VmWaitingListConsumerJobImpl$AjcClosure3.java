/*
 * An AspectJ around closure whose run calls findSecVmByGroupDormantReplicationId_aroundBody2 with
 * the instance from args[0] and the String in state slot 1, returning that result.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure3 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // State slot 0 is not read by this closure.
        Object[] state = (Object[]) this.state;

        return VmWaitingListConsumerJobImpl.findSecVmByGroupDormantReplicationId_aroundBody2((VmWaitingListConsumerJobImpl) args[0], (String) state[1]);
    }
}
