/*
 * Wraps the call to persistDormantReplicationSettings_aroundBody2 as an AroundClosure. run takes
 * the manager from args[0] and reads the group MoId, the dormant id and two boxed flags from state
 * slots 1 to 4; it returns null because the wrapped call returns nothing.
 */
package com.vmware.hms.replica;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public
class GroupImageManagerImpl$AjcClosure3 extends AroundClosure {

    public GroupImageManagerImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        GroupImageManagerImpl manager = (GroupImageManagerImpl) args[0];
        java.lang.String groupMoId = (java.lang.String) state[1];
        java.lang.String dormantReplicationId = (java.lang.String) state[2];
        // The flags are stored as objects in the state array, so Conversions.booleanValue turns
        // them back into primitives.
        boolean isTestBubbleImage = Conversions.booleanValue(state[3]);
        boolean optimizeReprotect = Conversions.booleanValue(state[4]);
        GroupImageManagerImpl.persistDormantReplicationSettings_aroundBody2(manager, groupMoId, dormantReplicationId, isTestBubbleImage, optimizeReprotect);
        return null;
    }
}
