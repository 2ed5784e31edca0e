/*
 * AspectJ around closure whose run forwards the group in args[0] and the GroupInstanceData
 * captured in state[1] to onLatestInstanceChangedInternal_aroundBody28, then returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hbr.replica.GroupInstanceData;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure29 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure29(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.onLatestInstanceChangedInternal_aroundBody28((SecondaryGroupImpl) args[0], (GroupInstanceData) state[1]);
        return null;
    }
}
