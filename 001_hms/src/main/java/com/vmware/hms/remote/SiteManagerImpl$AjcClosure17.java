/*
 * AspectJ around closure that resumes SiteManagerImpl.findHmsServerByMoRef_aroundBody16, taking
 * the receiver from run's args[0] and the ManagedObjectReference from captured state[1]; a slot of
 * another type throws ClassCastException.
 */
package com.vmware.hms.remote;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class SiteManagerImpl$AjcClosure17 extends AroundClosure {
    public SiteManagerImpl$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return SiteManagerImpl.findHmsServerByMoRef_aroundBody16((SiteManagerImpl) args[0], (ManagedObjectReference) state[1]);
    }
}
