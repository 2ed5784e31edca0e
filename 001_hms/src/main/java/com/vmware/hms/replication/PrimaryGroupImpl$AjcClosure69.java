/*
 * AspectJ around-closure that runs updateCurrentRpoViolation_aroundBody68 when advice proceeds and
 * returns whatever the body returns.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure69 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure69(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The int argument is unboxed from constructor state slot 1 with Conversions.intValue.
        return PrimaryGroupImpl.updateCurrentRpoViolation_aroundBody68((PrimaryGroupImpl) objArr[0], Conversions.intValue(state[1]));
    }
}
