/*
 * AspectJ around closure whose run calls testCleanup_aroundBody34 with receiver, reference, Future
 * and JoinPoint read from the state captured at construction.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure35 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure35(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        RecoveryManagerImpl.testCleanup_aroundBody34((RecoveryManagerImpl)state_array[0],(ManagedObjectReference)state_array[1],(Future)state_array[2],(JoinPoint)state_array[3]);
        // Void body, so the advice receives null.
        return null;
    }
}
