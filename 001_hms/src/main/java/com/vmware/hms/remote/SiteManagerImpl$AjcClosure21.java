/*
 * AspectJ around closure that resumes SiteManagerImpl.findAllHmsServers_aroundBody20 on the
 * receiver taken from run's args[0], passing no other argument.
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure21 extends AroundClosure {
    public SiteManagerImpl$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.findAllHmsServers_aroundBody20((SiteManagerImpl) args[0]);
    }
}
