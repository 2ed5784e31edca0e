/*
 * Closure for getDisallowedHosts's advice: the body takes no arguments, so only the manager from
 * the run arguments is used.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$AjcClosure33 extends AroundClosure {
    public ReplicaManagerImpl$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return ReplicaManagerImpl.getDisallowedHosts_aroundBody32(((ReplicaManagerImpl)args[0]));
    }
}
