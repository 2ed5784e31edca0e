/*
 * AspectJ around-closure that, when advice proceeds, runs findHbrServerByUuid_aroundBody12 with
 * the registry from args[0] and the server UUID taken from state[1].
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure13 extends AroundClosure {
    public ServerRegistryHms$AjcClosure13(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.findHbrServerByUuid_aroundBody12(registry, (UUID) state[1]);
    }
}
