/*
 * AspectJ around-closure whose run, when advice proceeds, calls
 * updateDetachedFromSourceVms_aroundBody42 on the PrimaryGroupImpl at index 0 of run's array and
 * always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure43 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure43(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.updateDetachedFromSourceVms_aroundBody42((PrimaryGroupImpl) objArr[0]);
        return null;
    }
}
