/*
 * AspectJ around closure whose run returns getTabularInfoInternal_aroundBody44, called on the
 * group in args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure45 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure45(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.getTabularInfoInternal_aroundBody44((SecondaryGroupImpl) args[0]);
    }
}
