/*
 * AspectJ around closure whose run calls loadHbrEntityForConfigureHbrServer_aroundBody22 with the
 * group in args[0] and the UUID in state[1], returning its result.
 */
package com.vmware.hms.replication;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure23 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.loadHbrEntityForConfigureHbrServer_aroundBody22((SecondaryGroupImpl) args[0], (UUID) state[1]);
    }
}
