/*
 * Closure for countGroupsForSiteTx's advice: runs the body on the manager from the run arguments
 * with the site id in state[1], boxing the int because run returns Object.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ReplicaManagerImpl$AjcClosure1 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        int returnValue = ReplicaManagerImpl.countGroupsForSiteTx_aroundBody0(((ReplicaManagerImpl)args[0]), (String)state[1]);
        return Conversions.intObject(returnValue);
    }
}
