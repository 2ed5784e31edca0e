/*
 * AspectJ around-closure whose run, when advice proceeds, calls detachFromSourceVms_aroundBody44
 * on the PrimaryGroupImpl at index 0 of run's argument array and always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure45 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure45(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.detachFromSourceVms_aroundBody44((PrimaryGroupImpl) objArr[0]);
        return null;
    }
}
