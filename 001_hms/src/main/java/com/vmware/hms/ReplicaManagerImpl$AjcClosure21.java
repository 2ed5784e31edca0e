/*
 * Closure for doGetVmPage's advice. state[2] and state[3] hold boxed ints that
 * Conversions.intValue unboxes, and the body runs on the manager from the run arguments.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure21 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.doGetVmPage_aroundBody20(((ReplicaManagerImpl)args[0]), (String)state[1], Conversions.intValue(state[2]), Conversions.intValue(state[3]));
    }
}
