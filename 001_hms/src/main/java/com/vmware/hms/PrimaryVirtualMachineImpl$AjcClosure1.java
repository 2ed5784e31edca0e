/*
 * The transaction aspect runs this closure to carry on with getTargetNicNetworkInfo(): run casts
 * its first argument to the VM and returns the NIC array from the static body.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryVirtualMachineImpl$AjcClosure1 extends AroundClosure {

    public PrimaryVirtualMachineImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return PrimaryVirtualMachineImpl.getTargetNicNetworkInfoBody((PrimaryVirtualMachineImpl) args[0]);
    }
}
