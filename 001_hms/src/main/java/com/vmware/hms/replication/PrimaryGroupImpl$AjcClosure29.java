/*
 * AspectJ around-closure whose run calls getExtendedInfoInternal_aroundBody28 on the
 * PrimaryGroupImpl at index 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure29 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure29(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.getExtendedInfoInternal_aroundBody28((PrimaryGroupImpl) objArr[0]);
    }
}
