/*
 * AspectJ around closure whose run calls setGroupsRecoverySolution_aroundBody8 with all five
 * values read from the state captured at construction.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure9 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure9(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Slot order: receiver, reference array, String, Future, JoinPoint; run's own parameter is
        // ignored.
        RecoveryManagerImpl.setGroupsRecoverySolution_aroundBody8((RecoveryManagerImpl)state_array[0],(ManagedObjectReference[])state_array[1],(String)state_array[2],(Future)state_array[3],(JoinPoint)state_array[4]);
        return null;
    }
}
