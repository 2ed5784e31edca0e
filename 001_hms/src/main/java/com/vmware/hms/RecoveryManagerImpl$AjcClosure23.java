/*
 * AspectJ around closure whose run calls checkNotExcludingReplicatedDisks_aroundBody22 with a
 * group and a DiskBacking array, returning null because the body returns nothing.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.vim.binding.hms.DiskBacking;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure23 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure23(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument, the rest from the stored state.
        RecoveryManagerImpl.checkNotExcludingReplicatedDisks_aroundBody22((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1],(DiskBacking[])state_array[2]);
        return null;
    }
}
