/*
 * Wraps the call to unscheduleHbrDisksForRemoval_aroundBody6 as an AroundClosure. run passes the
 * manager from args[0] and the VM image array from state slot 1, then returns null.
 */
package com.vmware.hms.replica;

import com.vmware.vim.binding.hbr.replica.VirtualMachineImage;

import org.aspectj.runtime.internal.AroundClosure;

public
class GroupImageManagerImpl$AjcClosure7 extends AroundClosure {

    public GroupImageManagerImpl$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = (Object[]) this.state;
        GroupImageManagerImpl manager = (GroupImageManagerImpl) args[0];
        VirtualMachineImage[] vmImages = (VirtualMachineImage[]) state[1];
        GroupImageManagerImpl.unscheduleHbrDisksForRemoval_aroundBody6(manager, vmImages);
        return null;
    }
}
