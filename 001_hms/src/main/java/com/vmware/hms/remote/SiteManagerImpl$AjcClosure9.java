/*
 * AspectJ around closure that runs the void SiteManagerImpl.checkAlreadyRegisteredHbr_aroundBody8
 * with the receiver from args[0] and the String from state[1], then returns null.
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure9 extends AroundClosure {
    public SiteManagerImpl$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        SiteManagerImpl.checkAlreadyRegisteredHbr_aroundBody8((SiteManagerImpl) args[0], (String) state[1]);
        return null;
    }
}
