/*
 * AspectJ around closure whose run calls getGroupsRecoverySolution_aroundBody2 with all four
 * arguments read from the state captured at construction, not from run's parameter.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure3 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure3(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        RecoveryManagerImpl.getGroupsRecoverySolution_aroundBody2((RecoveryManagerImpl)state_array[0],(ManagedObjectReference[])state_array[1],(Future)state_array[2],(JoinPoint)state_array[3]);
        // Void body, so run yields null.
        return null;
    }
}
