/*
 * AspectJ around-closure that runs
 * syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter_aroundBody16 when advice proceeds and
 * returns its result.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure17 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure17(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The flag is state slot 1 from construction, unboxed by Conversions.booleanValue; the
        // group comes from run's own array.
        return PrimaryGroupImpl.syncSourceSiteConfigFromTargetSiteAndReconfigureHbrFilter_aroundBody16((PrimaryGroupImpl) objArr[0], Conversions.booleanValue(state[1]));
    }
}
