/*
 * AspectJ around-closure that, when advice proceeds, runs checkAlreadyRegisteredHbr_aroundBody10
 * with the registry from args[0] and the HbrServerEntity from state[1].
 */
package com.vmware.hms.net;

import com.vmware.hms.db.entities.HbrServerEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure11 extends AroundClosure {
    public ServerRegistryHms$AjcClosure11(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        ServerRegistryHms.checkAlreadyRegisteredHbr_aroundBody10(registry, (HbrServerEntity) state[1]);
        // The body returns nothing, so the closure always yields null.
        return null;
    }
}
