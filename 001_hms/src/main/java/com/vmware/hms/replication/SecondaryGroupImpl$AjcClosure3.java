/*
 * AspectJ around closure whose run calls findHbrServerTx_aroundBody2 with the group in args[0] and
 * the String in state[1].
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure3 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.findHbrServerTx_aroundBody2((SecondaryGroupImpl) args[0], (String) state[1]);
    }
}
