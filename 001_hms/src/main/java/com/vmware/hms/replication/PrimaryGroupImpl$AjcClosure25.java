/*
 * AspectJ around-closure whose run, when advice proceeds, calls
 * loadVmVcRefsAndNamesAsList_aroundBody24 on the PrimaryGroupImpl at index 0 of run's array and
 * returns its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure25 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure25(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        return PrimaryGroupImpl.loadVmVcRefsAndNamesAsList_aroundBody24((PrimaryGroupImpl) objArr[0]);
    }
}
