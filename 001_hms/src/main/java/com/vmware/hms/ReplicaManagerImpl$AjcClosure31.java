/*
 * Closure for vmGroupByHbr's advice: the manager comes from the run arguments and the string array
 * from state[1].
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure31 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.vmGroupByHbr_aroundBody30(((ReplicaManagerImpl)args[0]), (String[])state[1]);
    }
}
