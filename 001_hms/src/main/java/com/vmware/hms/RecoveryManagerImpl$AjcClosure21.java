/*
 * AspectJ around closure whose run calls getGroupNameAndCheckGroup_aroundBody20 for a
 * SecondaryGroupImpl and passes its result back.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure21 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure21(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Only slot 0 of run's argument is read; the group comes from stored slot 1.
        return RecoveryManagerImpl.getGroupNameAndCheckGroup_aroundBody20((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1]);
    }
}
