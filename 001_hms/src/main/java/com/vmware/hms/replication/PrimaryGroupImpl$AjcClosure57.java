/*
 * AspectJ around-closure that runs vmNameChangedTx_aroundBody56 when advice proceeds and always
 * returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure57 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure57(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The ManagedObjectReference and String come from constructor state slots 1 and 2; the
        // group comes from run's own array.
        PrimaryGroupImpl.vmNameChangedTx_aroundBody56((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], (String) state[2]);
        return null;
    }
}
