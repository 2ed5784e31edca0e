/*
 * An AspectJ around closure whose run calls getHbrServerEntities_aroundBody8 with only the
 * instance from args[0], returning that result.
 */
package com.vmware.hms.monitor.vm;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure9 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        // The state array is cast but none of its slots are used, since the called body takes no
        // parameters.
        Object[] state = (Object[]) this.state;

        return VmWaitingListConsumerJobImpl.getHbrServerEntities_aroundBody8((VmWaitingListConsumerJobImpl) args[0]);
    }
}
