/*
 * Around closure that proceeds into the site-only find body; the mapper comes from args and the
 * site id from state slot 1.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class DatastoreMapperImpl$AjcClosure3 extends AroundClosure {
    public DatastoreMapperImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        return DatastoreMapperImpl.findMappingsTx_aroundBody2((DatastoreMapperImpl)args[0], (String)state[1]);
    }
}
