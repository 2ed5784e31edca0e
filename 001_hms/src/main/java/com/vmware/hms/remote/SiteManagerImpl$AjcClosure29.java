/*
 * AspectJ around closure that resumes SiteManagerImpl.getIssuesInternal_aroundBody28, taking the
 * receiver from run's args[0] and the String argument from captured state[1].
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure29 extends AroundClosure {
    public SiteManagerImpl$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.getIssuesInternal_aroundBody28((SiteManagerImpl) args[0], (String) state[1]);
    }
}
