/*
 * AspectJ around-closure that, when advice proceeds, runs getHbrServersAddresses_aroundBody8 on
 * the registry from args[0] and returns its result.
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure9 extends AroundClosure {
    public ServerRegistryHms$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.getHbrServersAddresses_aroundBody8(registry);
    }
}
