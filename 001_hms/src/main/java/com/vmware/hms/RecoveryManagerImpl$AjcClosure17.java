/*
 * AspectJ around closure whose run calls validateRecoverySource_aroundBody16 with every argument,
 * receiver included, read from the state array captured when the closure was built.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure17 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure17(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Slot order is fixed: receiver, reference, Future, JoinPoint.
        RecoveryManagerImpl.validateRecoverySource_aroundBody16((RecoveryManagerImpl)state_array[0],(ManagedObjectReference)state_array[1],(Future)state_array[2],(JoinPoint)state_array[3]);
        return null;
    }
}
