/*
 * AspectJ around-closure that runs
 * switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter_aroundBody14 when advice proceeds and
 * passes back its result.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure15 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure15(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The group comes from run's own array, while the reference, string and two flags come
        // from state slots 1 to 4 given to the constructor; Conversions.booleanValue unboxes the
        // two flags.
        return PrimaryGroupImpl.switchTargetSiteHbrServerAndReconfigureLocalSiteHbrFilter_aroundBody14((PrimaryGroupImpl) objArr[0], (ManagedObjectReference) state[1], (String) state[2], Conversions.booleanValue(state[3]), Conversions.booleanValue(state[4]));
    }
}
