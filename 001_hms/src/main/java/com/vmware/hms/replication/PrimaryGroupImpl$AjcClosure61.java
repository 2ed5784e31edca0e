/*
 * AspectJ around-closure that runs vmCoresPerSocketChangedTx_aroundBody60 when advice proceeds and
 * always returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure61 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure61(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The reference is state slot 1, and slot 2 is unboxed by Conversions.intValue, so a slot
        // holding Integer 2 passes the int 2.
        PrimaryGroupImpl.vmCoresPerSocketChangedTx_aroundBody60((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], Conversions.intValue(state[2]));
        return null;
    }
}
