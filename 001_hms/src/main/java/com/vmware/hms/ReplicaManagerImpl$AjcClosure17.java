/*
 * Closure for getIncomingReplicationsSummaryInternal's advice: runs the body on the manager from
 * the run arguments with the reference in state[1], returning its result.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure17 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.getIncomingReplicationsSummaryInternal_aroundBody16(((ReplicaManagerImpl)args[0]), (ManagedObjectReference)state[1]);
    }
}
