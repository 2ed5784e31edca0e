/*
 * Around closure that runs the external VR VM MoID query; only args[0], the HbrSynchronizer
 * instance, is needed.
 */
package com.vmware.hms.remote.hbr;

import org.aspectj.runtime.internal.AroundClosure;

public class HbrSynchronizer$AjcClosure5 extends AroundClosure {
    public HbrSynchronizer$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return HbrSynchronizer.getExternalHbrServerVcVmMoids_aroundBody4((HbrSynchronizer) args[0]);
    }
}
