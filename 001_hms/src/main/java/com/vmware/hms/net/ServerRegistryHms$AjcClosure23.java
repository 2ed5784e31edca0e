/*
 * AspectJ around-closure that, when advice proceeds, runs getHmsServers_aroundBody22 on the
 * registry from args[0]; the body takes no further argument.
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure23 extends AroundClosure {
    public ServerRegistryHms$AjcClosure23(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        return ServerRegistryHms.getHmsServers_aroundBody22(registry);
    }
}
