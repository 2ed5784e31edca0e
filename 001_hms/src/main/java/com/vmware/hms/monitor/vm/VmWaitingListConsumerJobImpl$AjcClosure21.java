/*
 * An AspectJ around closure whose run calls isAutoReplicateNewDisks_aroundBody20 with the instance
 * from args[0] and the ManagedObjectReference in state slot 1.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class VmWaitingListConsumerJobImpl$AjcClosure21 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;

        // The body yields a primitive boolean, which Conversions.booleanObject boxes because run
        // must return an Object.
        return Conversions.booleanObject(VmWaitingListConsumerJobImpl.isAutoReplicateNewDisks_aroundBody20((VmWaitingListConsumerJobImpl) args[0], (ManagedObjectReference) state[1]));
    }
}
