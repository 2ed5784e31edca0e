/*
 * AspectJ around-closure that, when advice proceeds, runs getHbrServers_aroundBody4 on the
 * registry from args[0] and returns its result.
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure5 extends AroundClosure {
    public ServerRegistryHms$AjcClosure5(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.getHbrServers_aroundBody4(registry);
    }
}
