/*
 * AspectJ around closure that resumes SiteManagerImpl.findHmsServerByUuidInt_aroundBody12, taking
 * the receiver from run's args[0] and the UUID argument from captured state[1], cast on each run.
 */
package com.vmware.hms.remote;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure13 extends AroundClosure {
    public SiteManagerImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.findHmsServerByUuidInt_aroundBody12((SiteManagerImpl) args[0], (UUID) state[1]);
    }
}
