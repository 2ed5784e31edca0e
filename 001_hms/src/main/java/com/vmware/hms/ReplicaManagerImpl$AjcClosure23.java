/*
 * Closure for createTestBubbleImage's advice. Every argument, including the manager, Future and
 * JoinPoint, is read from captured state. Indices 3, 5 and 6 hold boxed booleans unboxed by
 * Conversions.booleanValue, so the nine-entry state array must keep exactly this order.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure23 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.createTestBubbleImage_aroundBody22(((ReplicaManagerImpl)state[0]), (ManagedObjectReference)state[1], (String)state[2], Conversions.booleanValue(state[3]), (DatastorePath)state[4], Conversions.booleanValue(state[5]), Conversions.booleanValue(state[6]), (Future)state[7], (JoinPoint)state[8]);
        return null;
    }
}
