/*
 * Wraps the call to markAndUpdateGroupStatus_aroundBody4 as an AroundClosure. run takes the
 * manager from args[0] and the group MoId and image entity from state slots 1 and 2, and returns
 * null after the call.
 */
package com.vmware.hms.replica;

import com.vmware.hms.db.entities.GroupImageEntity;

import org.aspectj.runtime.internal.AroundClosure;

public
class GroupImageManagerImpl$AjcClosure5 extends AroundClosure {

    public GroupImageManagerImpl$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        GroupImageManagerImpl manager = (GroupImageManagerImpl) args[0];
        java.lang.String groupMoId = (java.lang.String) state[1];
        GroupImageEntity groupImageEntity = (GroupImageEntity) state[2];
        GroupImageManagerImpl.markAndUpdateGroupStatus_aroundBody4(manager, groupMoId, groupImageEntity);
        return null;
    }
}
