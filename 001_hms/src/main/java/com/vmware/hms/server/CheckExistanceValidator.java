/*
 * Activation check that fails a call with ManagedObjectNotFound when its target is a
 * PersistentManagedObject whose checkExistence() returns false. Every other target passes.
 */
package com.vmware.hms.server;

import com.vmware.hms.PersistentManagedObject;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ActivationValidator;

public class CheckExistanceValidator implements ActivationValidator {
    @Override
    public void validate(Activation activation, ActivationValidator.Future future) {
        if (activation.getTarget() instanceof PersistentManagedObject) {
            PersistentManagedObject<?> perMO = (PersistentManagedObject<?>) activation.getTarget();
            // Each call ends in exactly one of setValid or setFault on the future.
            if (perMO.checkExistence()) {
                future.setValid();
            } else {
                // The fault carries the target's reference, and the message includes that
                // reference's value so the caller can see which id was missing.
                ManagedObjectNotFound exc = new ManagedObjectNotFound();
                exc.setObj(activation.getTarget()._getRef());
                exc.setMessage("Unable to find managed object with id "
                               + activation.getTarget()._getRef().getValue());
                future.setFault(exc);
            }
        } else {
            future.setValid();
        }
    }
}
