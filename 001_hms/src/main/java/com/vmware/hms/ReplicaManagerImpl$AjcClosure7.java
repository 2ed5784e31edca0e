/*
 * Closure for the getGroupImage body numbered 6. Unlike AjcClosure5, it takes the manager from the
 * run arguments. The reference, Future and JoinPoint still come from captured state at indices 1
 * to 3.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure7 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.getGroupImage_aroundBody6(((ReplicaManagerImpl)args[0]), (ManagedObjectReference)state[1], (Future)state[2], (JoinPoint)state[3]);
        return null;
    }
}
