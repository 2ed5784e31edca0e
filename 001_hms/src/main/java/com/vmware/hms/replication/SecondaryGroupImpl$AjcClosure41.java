/*
 * AspectJ around closure whose run returns the result of getExtendedInfoInternal_aroundBody40,
 * called on the group in args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure41 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure41(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.getExtendedInfoInternal_aroundBody40((SecondaryGroupImpl) args[0]);
    }
}
