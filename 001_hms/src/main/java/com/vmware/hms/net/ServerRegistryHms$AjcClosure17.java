/*
 * AspectJ around-closure that, when advice proceeds, runs findHmsServerByUuid_aroundBody16 with
 * the registry from args[0] and the HMS server UUID from state[1].
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure17 extends AroundClosure {
    public ServerRegistryHms$AjcClosure17(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.findHmsServerByUuid_aroundBody16(registry, (UUID) state[1]);
    }
}
