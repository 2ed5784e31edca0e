/*
 * AspectJ around-closure that runs setHbrServerInfo_aroundBody72 when advice proceeds and always
 * returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.remote.HbrServer;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryGroupImpl$AjcClosure73 extends AroundClosure {
    public PrimaryGroupImpl$AjcClosure73(Object[] objArr) {
        super(objArr);
    }

    @Override
    // org.aspectj.runtime.internal.AroundClosure
    public Object run(Object[] objArr) {
        Object[] state = super.state;
        // The HbrServer.ExtendedInfo is read from constructor state slot 1; the group comes from
        // run's own array.
        PrimaryGroupImpl.setHbrServerInfo_aroundBody72((PrimaryGroupImpl) objArr[0], (HbrServer.ExtendedInfo) state[1]);
        return null;
    }
}
