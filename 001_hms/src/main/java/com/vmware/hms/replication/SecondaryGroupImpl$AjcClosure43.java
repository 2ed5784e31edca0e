/*
 * AspectJ around closure whose run returns the result of getSecondaryExtendedInfo_aroundBody42,
 * called on the group in args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure43 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure43(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.getSecondaryExtendedInfo_aroundBody42((SecondaryGroupImpl) args[0]);
    }
}
