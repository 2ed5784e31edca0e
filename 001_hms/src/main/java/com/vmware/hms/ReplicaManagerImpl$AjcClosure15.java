/*
 * Closure for doSetRecoveredVms's advice: runs the body on the manager from the run arguments with
 * the VmPair array in state[1], returning its result.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.ReplicaManager;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure15 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.doSetRecoveredVms_aroundBody14(((ReplicaManagerImpl)args[0]), (ReplicaManager.VmPair[])state[1]);
    }
}
