/*
 * AspectJ around closure that resumes SiteManagerImpl.findHmsServerInt_aroundBody10, taking the
 * receiver from run's args[0] and the String argument from captured state[1].
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure11 extends AroundClosure {
    public SiteManagerImpl$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.findHmsServerInt_aroundBody10((SiteManagerImpl) args[0], (String) state[1]);
    }
}
