/*
 * AspectJ around closure that calls resumeRpoViolationReportingTx_aroundBody12 with the group in
 * args[0] and the captured String, the unboxed boolean and the Integer from state[1] to state[3],
 * returning its result unchanged.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure13 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.resumeRpoViolationReportingTx_aroundBody12((SecondaryGroupImpl) args[0], (String) state[1], Conversions.booleanValue(state[2]), (Integer) state[3]);
    }
}
