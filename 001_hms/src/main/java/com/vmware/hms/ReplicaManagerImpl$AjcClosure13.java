/*
 * Closure for doFindReplicationGroup's advice: the manager comes from the run arguments and both
 * references from captured state. The body's result is returned unchanged.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure13 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.doFindReplicationGroup_aroundBody12(((ReplicaManagerImpl)args[0]), (ManagedObjectReference)state[1], (ManagedObjectReference[])state[2]);
    }
}
