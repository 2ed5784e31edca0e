/*
 * AspectJ around closure whose run forwards the group in args[0] and the Exception held in
 * state[1] to setPrimaryReplicationErrorLocked_aroundBody102, then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure103 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure103(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.setPrimaryReplicationErrorLocked_aroundBody102((SecondaryGroupImpl) args[0], (Exception) state[1]);
        return null;
    }
}
