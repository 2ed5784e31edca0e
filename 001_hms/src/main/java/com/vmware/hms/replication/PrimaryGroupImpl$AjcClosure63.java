/*
 * AspectJ around-closure that runs vmMemoryChangedTx_aroundBody62 when advice proceeds and always
 * returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure63 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure63(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The reference is state slot 1, and the memory value in slot 2 is unboxed by
        // Conversions.intValue before the call.
        PrimaryGroupImpl.vmMemoryChangedTx_aroundBody62((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], Conversions.intValue(state[2]));
        return null;
    }
}
