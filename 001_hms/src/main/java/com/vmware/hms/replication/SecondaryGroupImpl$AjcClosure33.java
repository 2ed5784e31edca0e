/*
 * AspectJ around closure whose run returns the result of
 * checkForRpoViolationInternal_aroundBody32, called on the group in args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure33 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure33(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.checkForRpoViolationInternal_aroundBody32((SecondaryGroupImpl) args[0]);
    }
}
