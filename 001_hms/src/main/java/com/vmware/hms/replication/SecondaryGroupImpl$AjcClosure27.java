/*
 * AspectJ around closure whose run passes the group in args[0] and the ReplicationState held in
 * state[1] to onGroupStateChangedInternal_aroundBody26, then returns null.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure27 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure27(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.onGroupStateChangedInternal_aroundBody26((SecondaryGroupImpl) args[0], (Group.CommonInfo.ReplicationState) state[1]);
        return null;
    }
}
