/*
 * AspectJ around-closure that, when advice proceeds, runs removeHbrServer_aroundBody20 with the
 * registry from args[0] and the server UUID taken from state[1].
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure21 extends AroundClosure {
    public ServerRegistryHms$AjcClosure21(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        ServerRegistryHms.removeHbrServer_aroundBody20(registry, (UUID) state[1]);
        // The body returns nothing, so the closure always yields null.
        return null;
    }
}
