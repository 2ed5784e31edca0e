/*
 * AspectJ around closure that resumes SiteManagerImpl.doGetHmsServers_aroundBody4 on the receiver
 * taken from run's args[0], passing no other argument.
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure5 extends AroundClosure {
    public SiteManagerImpl$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.doGetHmsServers_aroundBody4((SiteManagerImpl) args[0]);
    }
}
