/*
 * AspectJ around-closure that runs setConfigurationError_aroundBody32 when advice proceeds,
 * passing the Exception held in constructor state slot 1, and always returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure33 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure33(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        PrimaryGroupImpl.setConfigurationError_aroundBody32((PrimaryGroupImpl) objArr[0], (Exception) state[1]);
        return null;
    }
}
