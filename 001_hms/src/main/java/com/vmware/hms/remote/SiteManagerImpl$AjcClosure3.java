/*
 * AspectJ around closure that resumes SiteManagerImpl.doGetHbrServers_aroundBody2 on the receiver
 * taken from run's args[0], passing no other argument.
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure3 extends AroundClosure {
    public SiteManagerImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.doGetHbrServers_aroundBody2((SiteManagerImpl) args[0]);
    }
}
