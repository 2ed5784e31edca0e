/*
 * AspectJ around-closure that runs vmNicMacsChangedTx_aroundBody64 when advice proceeds and always
 * returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure65 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure65(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The ManagedObjectReference and the raw List come from constructor state slots 1 and 2;
        // the group comes from run's own array.
        PrimaryGroupImpl.vmNicMacsChangedTx_aroundBody64((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], (List) state[2]);
        return null;
    }
}
