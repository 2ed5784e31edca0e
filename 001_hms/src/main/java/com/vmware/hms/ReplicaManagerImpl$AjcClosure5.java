/*
 * Closure for the getGroupImage body numbered 4. The manager, reference, Future and JoinPoint all
 * come from captured state, so the run arguments are ignored. The body returns nothing, so run
 * returns null.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure5 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.getGroupImage_aroundBody4(((ReplicaManagerImpl)state[0]), (ManagedObjectReference)state[1], (Future)state[2], (JoinPoint)state[3]);
        return null;
    }
}
