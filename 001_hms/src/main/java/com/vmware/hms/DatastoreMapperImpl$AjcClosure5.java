/*
 * Around closure for the removal body; it reads the moids and site id from captured state and
 * returns null because the body is void.
 */
package com.vmware.hms;

import org.aspectj.runtime.internal.AroundClosure;

public class DatastoreMapperImpl$AjcClosure5 extends AroundClosure {
    public DatastoreMapperImpl$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        DatastoreMapperImpl.removeMappingsTx_aroundBody4((DatastoreMapperImpl)args[0], (String[])state[1], (String)state[2]);
        return null;
    }
}
