/*
 * AspectJ around-closure that runs validateReconfigSpec_aroundBody6 when advice proceeds and
 * always returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure7 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure7(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The Group.VcReplicationSpec and PrimaryGroupImpl.ReconfigureSettings come from
        // constructor state slots 1 and 2; the group comes from run's array.
        PrimaryGroupImpl.validateReconfigSpec_aroundBody6((PrimaryGroupImpl) objArr[0], (Group.VcReplicationSpec) state[1], (PrimaryGroupImpl.ReconfigureSettings) state[2]);
        return null;
    }
}
