/*
 * AspectJ around closure that passes the group in args[0], the VirtualMachineEntity in state[1]
 * and the Map in state[2] to updateVMPaths_aroundBody18. The Map is cast without type arguments,
 * so its entry types are not checked here.
 */
package com.vmware.hms.replication;

import com.vmware.hms.db.entities.VirtualMachineEntity;

import java.util.Map;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure19 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.updateVMPaths_aroundBody18((SecondaryGroupImpl) args[0], (VirtualMachineEntity) state[1], (Map) state[2]);
        return null;
    }
}
