/*
 * AspectJ around closure whose run calls prepareProtectedSiteNotAvailableFault_aroundBody14 and
 * hands its result back to the advice.
 */
package com.vmware.hms;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure15 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure15(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Stored slots 1 and 2 must hold a UUID and an Exception, or the casts throw
        // ClassCastException.
        return RecoveryManagerImpl.prepareProtectedSiteNotAvailableFault_aroundBody14((RecoveryManagerImpl)state[0],(UUID)state_array[1],(Exception)state_array[2]);
    }
}
