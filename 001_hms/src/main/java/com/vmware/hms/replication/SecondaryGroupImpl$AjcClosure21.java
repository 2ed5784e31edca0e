/*
 * AspectJ around closure whose run calls loadGroupForConfigureHbrServer_aroundBody20 with only the
 * group in args[0], then returns null.
 */
package com.vmware.hms.replication;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure21 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        SecondaryGroupImpl.loadGroupForConfigureHbrServer_aroundBody20((SecondaryGroupImpl) args[0]);
        return null;
    }
}
