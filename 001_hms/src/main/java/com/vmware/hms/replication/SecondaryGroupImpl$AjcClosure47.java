/*
 * AspectJ around closure that passes the group in args[0], the VersionedConfigurationState in
 * state[1] and the Exception in state[2] to remoteSetConfigurationStateLocked_aroundBody46,
 * returning its result.
 */
package com.vmware.hms.replication;

import com.vmware.vim.binding.hms.Group;

import org.aspectj.runtime.internal.AroundClosure;

public class SecondaryGroupImpl$AjcClosure47 extends AroundClosure {
    public SecondaryGroupImpl$AjcClosure47(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        return SecondaryGroupImpl.remoteSetConfigurationStateLocked_aroundBody46((SecondaryGroupImpl) args[0], (Group.VersionedConfigurationState) state[1], (Exception) state[2]);
    }
}
