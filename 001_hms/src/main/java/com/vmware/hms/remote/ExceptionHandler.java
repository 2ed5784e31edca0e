/*
 * Converts any exception into a SitePairingFault and delivers it either as an HmsTask error state
 * or as a Future's exception. Both setters first pass the exception through
 * FaultFactory.unpackFault, then getSitePairingFault either reuses an existing SitePairingFault or
 * builds a new one stamped with the local site's name, UUID, address and port from the server
 * registry.
 */
package com.vmware.hms.remote;

import com.vmware.hms.HmsTask;
import com.vmware.hms.NotInitializedException;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.jvsl.sessions.net.LocalSite;
import com.vmware.vim.binding.hms.remote.fault.SitePairingFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.Future;

public class ExceptionHandler {

    public static void setSitePairingFault(HmsTask task, Exception e, ServerRegistryHms serverRegistry) {
        task.setStateError(getSitePairingFault(FaultFactory.unpackFault(e), serverRegistry));
    }

    public static <T> void setSitePairingFault(Future<T> f, Exception e, ServerRegistryHms serverRegistry) {
        f.setException(getSitePairingFault(FaultFactory.unpackFault(e), serverRegistry));
    }

    public static SitePairingFault getSitePairingFault(Exception e, ServerRegistryHms serverRegistry) {
        SitePairingFault result;

        // An existing SitePairingFault is returned as the same instance, unchanged; a null e fails
        // this test and takes the else branch.
        if (SitePairingFault.class.isInstance(e)) {
            //e is SitePairingFault, just cast it
            result = (SitePairingFault) e;
        } else {
            result = new SitePairingFault();

            // A null e gives an empty message, but e.getMessage() itself can still return null.
            String message = e == null ? "" : e.getMessage();

            result.setMessage(message);
            result.setOriginalMessage(message);
            // If the registry throws NotInitializedException, the catch makes that exception the
            // cause instead of e, so e then survives only as the message text.
            try {
                LocalSite localSite = serverRegistry.getThisServer();

                result.setName(localSite.getName());
                result.setUuid(localSite.getSiteUuid().toString());
                result.setAddress(localSite.getAddress());
                result.setPort(localSite.getPort());

                // MethodFault and RuntimeFault instances become the cause as they are; anything
                // else, including a null e, is wrapped by FaultFactory.newHmsFault.
                if (MethodFault.class.isInstance(e)) {
                    //e is MethodFault, pass it to faultCause
                    result.setFaultCause(e);
                } else if (RuntimeFault.class.isInstance(e)) {
                    //e is RuntimeFault, pass it to faultCause
                    result.setFaultCause(e);
                } else {
                    //wrap any other exception into an HMS fault
                    result.setFaultCause(FaultFactory.newHmsFault(e));
                }
            } catch (NotInitializedException ex) {
                result.setFaultCause(ex);
            }
        }
        return result;
    }

    /**
     * The constructor is private, so the class is never instantiated elsewhere and every entry
     * point is static.
     */
    private ExceptionHandler() {
    }
}
