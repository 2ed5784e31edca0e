/*
 * Wraps a call to GroupImageManagerImpl.getSecondaryGroupEntity_aroundBody0 as an AroundClosure:
 * run takes the manager from args[0] and the group MoId from state slot 1, and returns that call's
 * result.
 */
package com.vmware.hms.replica;

import org.aspectj.runtime.internal.AroundClosure;

public
class GroupImageManagerImpl$AjcClosure1 extends AroundClosure {

    public GroupImageManagerImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        GroupImageManagerImpl manager = (GroupImageManagerImpl) args[0];
        java.lang.String groupMoId = (java.lang.String) state[1];
        return GroupImageManagerImpl.getSecondaryGroupEntity_aroundBody0(manager, groupMoId);
    }
}
