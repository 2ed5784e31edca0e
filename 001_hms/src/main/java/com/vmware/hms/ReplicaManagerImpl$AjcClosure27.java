/*
 * Closure for commitToImage's advice. The manager, reference, string, boxed boolean at index 3,
 * Future and JoinPoint are all read from the six-entry captured state. Nothing is returned, so run
 * gives null.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure27 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.commitToImage_aroundBody26(((ReplicaManagerImpl)state[0]), (ManagedObjectReference)state[1], (String)state[2], Conversions.booleanValue(state[3]), (Future)state[4], (JoinPoint)state[5]);
        return null;
    }
}
