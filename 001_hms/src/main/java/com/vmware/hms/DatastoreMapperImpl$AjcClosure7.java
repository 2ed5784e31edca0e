/*
 * Around closure for the store body; the mappings array and site id come from captured state slots
 * 1 and 2, and it returns null because the body produces nothing.
 */
package com.vmware.hms;

import com.vmware.vim.binding.hms.DatastoreMapper;

import org.aspectj.runtime.internal.AroundClosure;

public class DatastoreMapperImpl$AjcClosure7 extends AroundClosure {
    public DatastoreMapperImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        DatastoreMapperImpl.setMappingsTx_aroundBody6((DatastoreMapperImpl)args[0], (DatastoreMapper.DatastoreMapping[])state[1], (String)state[2]);
        return null;
    }
}
