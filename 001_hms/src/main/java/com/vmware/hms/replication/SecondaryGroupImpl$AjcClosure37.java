/*
 * AspectJ around closure whose run returns getHbrServerUUID_aroundBody36, called on the group in
 * args[0].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure37 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure37(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.getHbrServerUUID_aroundBody36((SecondaryGroupImpl) args[0]);
    }
}
