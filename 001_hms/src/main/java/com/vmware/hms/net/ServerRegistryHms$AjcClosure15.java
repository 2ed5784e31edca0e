/*
 * AspectJ around-closure that, when advice proceeds, runs persistNewHbrServer_aroundBody14 with
 * the registry from args[0] and the entity from state[1].
 */
package com.vmware.hms.net;

import com.vmware.hms.db.entities.HbrServerEntity;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure15 extends AroundClosure {
    public ServerRegistryHms$AjcClosure15(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        ServerRegistryHms.persistNewHbrServer_aroundBody14(registry, (HbrServerEntity) state[1]);
        // The body returns nothing, so the closure always yields null.
        return null;
    }
}
