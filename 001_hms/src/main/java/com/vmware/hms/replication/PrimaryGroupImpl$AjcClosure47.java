/*
 * AspectJ around-closure whose run calls removeFromDbTx_aroundBody46 on the PrimaryGroupImpl at
 * index 0 of run's array when advice proceeds, returning its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure47 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure47(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.removeFromDbTx_aroundBody46((PrimaryGroupImpl) objArr[0]);
    }
}
