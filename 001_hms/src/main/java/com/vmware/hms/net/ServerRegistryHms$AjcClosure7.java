/*
 * AspectJ around-closure that, when advice proceeds, runs getHbrAppliances_aroundBody6 on the
 * registry from args[0] and returns its result.
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure7 extends AroundClosure {
    public ServerRegistryHms$AjcClosure7(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.getHbrAppliances_aroundBody6(registry);
    }
}
