/*
 * AspectJ around closure whose run calls persistSecondaryGroupTx_aroundBody4 with only the group
 * in args[0], then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure5 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.persistSecondaryGroupTx_aroundBody4((SecondaryGroupImpl) args[0]);
        return null;
    }
}
