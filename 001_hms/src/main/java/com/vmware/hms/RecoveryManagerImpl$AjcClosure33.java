/*
 * AspectJ around closure whose run calls recoverGroup_aroundBody32 with twelve values from the
 * state captured at construction and returns null, since the body returns nothing.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.hms.RecoveryManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class RecoveryManagerImpl$AjcClosure33 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure33(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Slot 7 is unboxed to a primitive boolean through Conversions.booleanValue, while slot 8
        // stays a Boolean reference; slot 9 holds a RecoveryManager.RecoveryType.
        RecoveryManagerImpl.recoverGroup_aroundBody32((RecoveryManagerImpl)state_array[0],(ManagedObjectReference)state_array[1],(String)state_array[2],(ManagedObjectReference)state_array[3],(ManagedObjectReference)state_array[4],(ManagedObjectReference)state_array[5],(DiskBacking[])state_array[6],Conversions.booleanValue(state_array[7]),(Boolean)state_array[8],(RecoveryManager.RecoveryType)state_array[9],(Future)state_array[10],(JoinPoint)state_array[11]);
        return null;
    }
}
