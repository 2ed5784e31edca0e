/*
 * AspectJ around-closure whose run calls getPrimaryInfo_aroundBody26 on the PrimaryGroupImpl at
 * index 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure27 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure27(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.getPrimaryInfo_aroundBody26((PrimaryGroupImpl) objArr[0]);
    }
}
