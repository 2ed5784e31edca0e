/*
 * AspectJ around closure that calls pauseRpoViolationReportingTx_aroundBody10 with the group in
 * args[0] and the captured String, the unboxed boolean and the Integer from state[1] to state[3],
 * returning its result unchanged.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure11 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.pauseRpoViolationReportingTx_aroundBody10((SecondaryGroupImpl) args[0], (String) state[1], Conversions.booleanValue(state[2]), (Integer) state[3]);
    }
}
