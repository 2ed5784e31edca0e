/*
 * AspectJ around closure that calls checkIsConfigured_aroundBody34 on the group in args[0] and
 * boxes the boolean result through Conversions.booleanObject, because run must return an Object.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure35 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure35(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return Conversions.booleanObject(SecondaryGroupImpl.checkIsConfigured_aroundBody34((SecondaryGroupImpl) args[0]));
    }
}
