/*
 * An AspectJ around closure whose run calls findVmByMoidWrapper_aroundBody12 with the instance
 * from args[0] and the ManagedObjectReference in state slot 1, returning that result.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure13 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;

        // A wrong type in state slot 1 fails here with ClassCastException.
        return VmWaitingListConsumerJobImpl.findVmByMoidWrapper_aroundBody12((VmWaitingListConsumerJobImpl) args[0], (ManagedObjectReference) state[1]);
    }
}
