/*
 * AspectJ around closure whose run calls validateRecoveryTarget_aroundBody30 with ten values, all
 * read from the state captured at construction.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure31 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure31(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Slot order: receiver, reference, String, three references, DiskBacking array, Boolean,
        // Future, JoinPoint; reordering the stored array breaks the casts.
        RecoveryManagerImpl.validateRecoveryTarget_aroundBody30((RecoveryManagerImpl)state_array[0],(ManagedObjectReference)state_array[1],(String)state_array[2],(ManagedObjectReference)state_array[3],(ManagedObjectReference)state_array[4],(ManagedObjectReference)state_array[5],(DiskBacking[])state_array[6],(Boolean)state_array[7],(Future)state_array[8],(JoinPoint)state_array[9]);
        return null;
    }
}
