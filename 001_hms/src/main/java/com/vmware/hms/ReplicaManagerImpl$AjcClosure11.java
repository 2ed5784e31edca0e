/*
 * Closure for findGroupInstances' advice. The manager, group reference, Future and JoinPoint all
 * come from captured state rather than the run arguments. The body returns nothing, so run returns
 * null.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure11 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.findGroupInstances_aroundBody10(((ReplicaManagerImpl)state[0]), (ManagedObjectReference)state[1], (Future)state[2], (JoinPoint)state[3]);
        return null;
    }
}
