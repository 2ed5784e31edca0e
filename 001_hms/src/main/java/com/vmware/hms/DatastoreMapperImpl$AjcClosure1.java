/*
 * AspectJ around closure that proceeds into the two-argument find body; the mapper comes from
 * args, and the moids and site id come from captured state.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class DatastoreMapperImpl$AjcClosure1 extends AroundClosure {
    public DatastoreMapperImpl$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return DatastoreMapperImpl.findMappingsTx_aroundBody0((DatastoreMapperImpl)args[0], (String[])state[1], (String)state[2]);
    }
}
