/*
 * Closure for createSecondaryGroupInDb's advice: runs the body on the manager from the run
 * arguments with the group in state[1]; it returns null because the body returns nothing.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure29 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl.createSecondaryGroupInDb_aroundBody28(((ReplicaManagerImpl)args[0]), (SecondaryGroupImpl)state[1]);
        return null;
    }
}
