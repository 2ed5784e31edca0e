/*
 * AspectJ around-closure whose run, when advice proceeds, calls loadVms_aroundBody38 on the
 * PrimaryGroupImpl at index 0 of run's argument array and always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure39 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure39(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.loadVms_aroundBody38((PrimaryGroupImpl) objArr[0]);
        return null;
    }
}
