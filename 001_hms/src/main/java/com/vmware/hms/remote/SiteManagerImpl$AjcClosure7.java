/*
 * AspectJ around closure that runs the void SiteManagerImpl.checkSelfPairOperation_aroundBody6
 * with the receiver from args[0] and the HmsServerInt from state[1], then returns null.
 */
package com.vmware.hms.remote;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure7 extends AroundClosure {
    public SiteManagerImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        SiteManagerImpl.checkSelfPairOperation_aroundBody6((SiteManagerImpl) args[0], (HmsServerInt) state[1]);
        return null;
    }
}
