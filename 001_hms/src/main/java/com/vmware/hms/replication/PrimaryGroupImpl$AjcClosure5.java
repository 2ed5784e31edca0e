/*
 * AspectJ around-closure whose run calls prepareEnableData_aroundBody4 on the PrimaryGroupImpl at
 * index 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure5 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure5(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.prepareEnableData_aroundBody4((PrimaryGroupImpl) objArr[0]);
    }
}
