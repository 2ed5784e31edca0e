/*
 * AspectJ around closure whose run calls getVmxFileDatastorePath_aroundBody18 and returns its
 * result.
 */
package com.vmware.hms;

import com.vmware.hms.replication.SecondaryGroupImpl;

import org.aspectj.runtime.internal.AroundClosure;

public class RecoveryManagerImpl$AjcClosure19 extends AroundClosure {
    public RecoveryManagerImpl$AjcClosure19(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        Object[] state_array = super.state;
        // Receiver from run's argument; group and String from stored slots 1 and 2.
        return RecoveryManagerImpl.getVmxFileDatastorePath_aroundBody18((RecoveryManagerImpl)state[0],(SecondaryGroupImpl)state_array[1],(String)state_array[2]);
    }
}
