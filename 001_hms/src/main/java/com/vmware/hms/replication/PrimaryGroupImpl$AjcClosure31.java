/*
 * AspectJ around-closure whose run calls getTabularInfoInternal_aroundBody30 on the
 * PrimaryGroupImpl at index 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure31 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure31(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.getTabularInfoInternal_aroundBody30((PrimaryGroupImpl) objArr[0]);
    }
}
