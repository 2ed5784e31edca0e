/*
 * AspectJ around-closure whose run executes persistCids_aroundBody0 on the PrimaryGroupImpl at
 * index 0 of run's argument array when advice proceeds; it always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure1 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure1(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.persistCids_aroundBody0((PrimaryGroupImpl) objArr[0]);
        return null;
    }
}
