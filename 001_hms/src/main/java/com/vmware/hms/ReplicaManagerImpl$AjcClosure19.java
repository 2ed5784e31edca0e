/*
 * Closure for getIncomingReplicationIssuesInternal's advice: the manager comes from the run
 * arguments and the string from state[1].
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure19 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.getIncomingReplicationIssuesInternal_aroundBody18(((ReplicaManagerImpl)args[0]), (String)state[1]);
    }
}
