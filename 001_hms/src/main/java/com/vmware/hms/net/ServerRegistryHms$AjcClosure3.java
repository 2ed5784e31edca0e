/*
 * AspectJ around-closure that, when advice proceeds, runs
 * updateHbrServerConnectedStatus_aroundBody2 with the registry from args[0], the server UUID from
 * state[1] and a connected flag.
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ServerRegistryHms$AjcClosure3 extends AroundClosure {
    public ServerRegistryHms$AjcClosure3(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        // state[2] holds the flag as a boxed value, so it is unboxed before the call.
        return ServerRegistryHms.updateHbrServerConnectedStatus_aroundBody2(registry, (UUID) state[1],
                Conversions.booleanValue(state[2]));
    }
}
