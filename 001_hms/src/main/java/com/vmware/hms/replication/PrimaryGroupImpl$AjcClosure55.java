/*
 * AspectJ around-closure that runs fireVmNameChangedEvent_aroundBody54 when advice proceeds and
 * always returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure55 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure55(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The ManagedObjectReference and String come from constructor state slots 1 and 2; the
        // group comes from run's own array.
        PrimaryGroupImpl.fireVmNameChangedEvent_aroundBody54((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], (String) state[2]);
        return null;
    }
}
