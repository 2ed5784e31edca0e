/*
 * AspectJ around closure that passes the group in args[0] and the
 * SecondaryGroupEntity.HbrGroupUnconfigureMethod captured in state[1] to
 * setGroupUnconfigureMethod_aroundBody24, returning whatever it returns.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.SecondaryGroupEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure25 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.setGroupUnconfigureMethod_aroundBody24((SecondaryGroupImpl) args[0], (SecondaryGroupEntity.HbrGroupUnconfigureMethod) state[1]);
    }
}
