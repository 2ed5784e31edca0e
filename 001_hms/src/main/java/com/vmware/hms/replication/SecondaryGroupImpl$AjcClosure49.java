/*
 * AspectJ around closure whose run forwards the group in args[0] and the Exception in state[1] to
 * setConfigurationError_aroundBody48, then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure49 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure49(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.setConfigurationError_aroundBody48((SecondaryGroupImpl) args[0], (Exception) state[1]);
        return null;
    }
}
