/*
 * AspectJ around-closure whose run calls getGroupName_aroundBody2 on the PrimaryGroupImpl at index
 * 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure3 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure3(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.getGroupName_aroundBody2((PrimaryGroupImpl) objArr[0]);
    }
}
