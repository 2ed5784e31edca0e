/*
 * AspectJ around-closure whose run, when advice proceeds, calls
 * prepareDisableReplicationInternal_aroundBody40 on the PrimaryGroupImpl at index 0 of run's array
 * and returns its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure41 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure41(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.prepareDisableReplicationInternal_aroundBody40((PrimaryGroupImpl) objArr[0]);
    }
}
