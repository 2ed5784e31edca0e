/*
 * AspectJ around-closure that, when advice proceeds, runs hbrServerHasGroups_aroundBody18 with the
 * registry from args[0] and the server UUID from state[1].
 */
package com.vmware.hms.net;

import java.util.UUID;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ServerRegistryHms$AjcClosure19 extends AroundClosure {
    public ServerRegistryHms$AjcClosure19(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        // run must return an Object, so the primitive boolean result is boxed.
        return Conversions.booleanObject(ServerRegistryHms.hbrServerHasGroups_aroundBody18(registry, (UUID) state[1]));
    }
}
