/*
 * Around closure that runs the transactional server lookup, taking the HbrSynchronizer from
 * args[0] and the UUID from its saved state[1].
 */
package com.vmware.hms.remote.hbr;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class HbrSynchronizer$AjcClosure1 extends AroundClosure {
    public HbrSynchronizer$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return HbrSynchronizer.findHbrServerEntityByUuidTx_aroundBody0((HbrSynchronizer) args[0], (UUID) state[1]);
    }
}
