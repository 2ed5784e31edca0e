/*
 * Closure the transaction advice runs to execute the third page reader's query body; the reader
 * comes from the first run argument.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class ReplicaManagerImpl$3$AjcClosure1 extends AroundClosure {
    public ReplicaManagerImpl$3$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        ReplicaManagerImpl$3.read_aroundBody0(((ReplicaManagerImpl$3)args[0]));
        return null;
    }
}
