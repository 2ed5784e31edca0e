/*
 * AspectJ around closure whose run calls getReplicatedVcVms_aroundBody38 for a
 * ManagedObjectReference and returns its result.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure39 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure39(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, reference from stored slot 1.
        return RecoveryManagerImpl.getReplicatedVcVms_aroundBody38((RecoveryManagerImpl)state[0],(ManagedObjectReference)state_array[1]);
    }
}
