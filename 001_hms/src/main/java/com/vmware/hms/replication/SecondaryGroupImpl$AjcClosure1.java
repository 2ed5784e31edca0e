/*
 * AspectJ around closure whose run passes the group in args[0] and the GroupInstance captured in
 * state[1] to onLatestInstanceInfoChanged_aroundBody0, returning null because that body returns
 * nothing.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.GroupInstance;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure1 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.onLatestInstanceInfoChanged_aroundBody0((SecondaryGroupImpl) args[0], (GroupInstance) state[1]);
        return null;
    }
}
