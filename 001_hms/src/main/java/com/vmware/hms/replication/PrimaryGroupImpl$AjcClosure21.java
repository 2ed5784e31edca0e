/*
 * AspectJ around-closure that runs loadPrimaryGroupTx_aroundBody20 when advice proceeds; the body
 * returns nothing, so run yields null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure21 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure21(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The flag is unboxed from constructor state slot 1 with Conversions.booleanValue.
        PrimaryGroupImpl.loadPrimaryGroupTx_aroundBody20((PrimaryGroupImpl) objArr[0], Conversions.booleanValue(state[1]));
        return null;
    }
}
