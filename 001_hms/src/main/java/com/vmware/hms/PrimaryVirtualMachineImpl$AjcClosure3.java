/*
 * The transaction aspect runs this closure to carry on with getInfo(Future). run takes the VM from
 * its own argument array and the Future from index 1 of the array captured at construction, then
 * calls getInfoBody.
 */
package com.vmware.hms;

import com.vmware.vim.vmomi.core.Future;

import org.aspectj.runtime.internal.AroundClosure;

public class PrimaryVirtualMachineImpl$AjcClosure3 extends AroundClosure {

    public PrimaryVirtualMachineImpl$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = super.state;
        PrimaryVirtualMachineImpl.getInfoBody((PrimaryVirtualMachineImpl) args[0], (Future) state[1]);
        return null;
    }
}
