/*
 * AspectJ around-closure that, when advice proceeds, runs disableOldEmbeddedHbrs_aroundBody24 on
 * the registry from args[0], with no further argument.
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure25 extends AroundClosure {
    public ServerRegistryHms$AjcClosure25(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        ServerRegistryHms.disableOldEmbeddedHbrs_aroundBody24(registry);
        // The body returns nothing, so the closure always yields null.
        return null;
    }
}
