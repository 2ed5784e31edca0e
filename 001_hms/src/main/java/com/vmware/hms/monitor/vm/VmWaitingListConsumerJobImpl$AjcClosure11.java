/*
 * An AspectJ around closure whose run calls updateRenamedHbrServersInDB_aroundBody10 with the
 * instance from args[0] and two Strings and a List from state slots 1 to 3.
 */
package com.vmware.hms.monitor.vm;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class VmWaitingListConsumerJobImpl$AjcClosure11 extends AroundClosure {

    public VmWaitingListConsumerJobImpl$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;

        VmWaitingListConsumerJobImpl.updateRenamedHbrServersInDB_aroundBody10((VmWaitingListConsumerJobImpl) args[0], (String) state[1], (String) state[2], (List) state[3]);
        // Nothing from the called body is passed on, so the closure always returns null.
        return null;
    }
}
