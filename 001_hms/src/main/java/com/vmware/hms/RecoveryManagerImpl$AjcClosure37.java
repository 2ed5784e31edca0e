/*
 * AspectJ around closure whose run calls remoteValidateRecoverySource_aroundBody36, reading
 * receiver, reference, Future and JoinPoint from stored slots 0 to 3, not from run's parameter.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure37 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure37(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        RecoveryManagerImpl.remoteValidateRecoverySource_aroundBody36((RecoveryManagerImpl)state_array[0],(ManagedObjectReference)state_array[1],(Future)state_array[2],(JoinPoint)state_array[3]);
        // Null is returned because the body returns nothing.
        return null;
    }
}
