/*
 * AspectJ around-closure that runs vmDiskChangedTx_aroundBody48 when advice proceeds, passing the
 * raw Set held in constructor state slot 1, and always returns null.
 */
package com.vmware.hms.replication;

import java.util.Set;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure49 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure49(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.vmDiskChangedTx_aroundBody48((PrimaryGroupImpl) objArr[0], (Set) state[1]);
        return null;
    }
}
