/*
 * AspectJ around closure whose run unboxes the flag in state[1] and passes it, with the group in
 * args[0], to loadSecondaryGroup_aroundBody14, then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure15 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.loadSecondaryGroup_aroundBody14((SecondaryGroupImpl) args[0], Conversions.booleanValue(state[1]));
        return null;
    }
}
