/*
 * AspectJ around-closure whose run, when advice proceeds, calls persistPrimaryGroupTx_aroundBody22
 * on the PrimaryGroupImpl at index 0 of run's argument array and always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure23 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure23(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.persistPrimaryGroupTx_aroundBody22((PrimaryGroupImpl) objArr[0]);
        return null;
    }
}
