/*
 * AspectJ around-closure that runs reconfigureHbrFilter_aroundBody18 when advice proceeds and
 * returns its result.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.HbrServerInfoEntity;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PrimaryGroupImpl$AjcClosure19 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure19(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The HbrServerInfoEntity and the flag come from constructor state slots 1 and 2, and
        // Conversions.booleanValue unboxes the flag; the group comes from run's array.
        return PrimaryGroupImpl.reconfigureHbrFilter_aroundBody18((PrimaryGroupImpl) objArr[0], (HbrServerInfoEntity) state[1], Conversions.booleanValue(state[2]));
    }
}
