/*
 * AspectJ around closure whose run unboxes state[1] to an int through Conversions.intValue and
 * passes it, with the group in args[0], to updateCurrentRpoViolation_aroundBody30.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure31 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure31(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.updateCurrentRpoViolation_aroundBody30((SecondaryGroupImpl) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
