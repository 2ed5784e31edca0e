/*
 * Around closure that runs the secondary group lookup, taking the HbrSynchronizer from args[0] and
 * the group MoID from state[1].
 */
package com.vmware.hms.remote.hbr;

import org.aspectj.runtime.internal.AroundClosure;

public class HbrSynchronizer$AjcClosure3 extends AroundClosure {
    public HbrSynchronizer$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return HbrSynchronizer.getGroupEntity_aroundBody2((HbrSynchronizer) args[0], (String) state[1]);
    }
}
