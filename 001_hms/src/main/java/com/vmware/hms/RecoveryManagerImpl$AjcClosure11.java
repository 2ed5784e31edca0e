/*
 * AspectJ around closure whose run calls checkReplicationNotPaused_aroundBody10 on a
 * SecondaryGroupImpl taken from the stored state.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure11 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure11(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        RecoveryManagerImpl.checkReplicationNotPaused_aroundBody10((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1]);
        // The body returns nothing, so run yields null to the advice.
        return null;
    }
}
