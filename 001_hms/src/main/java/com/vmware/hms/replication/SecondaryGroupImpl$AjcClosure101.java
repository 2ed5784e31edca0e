/*
 * AspectJ around closure whose run unboxes state[1] with Conversions.booleanValue and hands it,
 * with the group in args[0], to updateDataSetsEnabledTx_aroundBody100. It then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SecondaryGroupImpl$AjcClosure101 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure101(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.updateDataSetsEnabledTx_aroundBody100((SecondaryGroupImpl) args[0], Conversions.booleanValue(state[1]));
        return null;
    }
}
