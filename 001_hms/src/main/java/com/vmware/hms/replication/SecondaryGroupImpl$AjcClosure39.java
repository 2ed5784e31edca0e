/*
 * AspectJ around closure whose run returns getSecondaryInfo_aroundBody38, called on the group in
 * args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure39 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure39(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.getSecondaryInfo_aroundBody38((SecondaryGroupImpl) args[0]);
    }
}
