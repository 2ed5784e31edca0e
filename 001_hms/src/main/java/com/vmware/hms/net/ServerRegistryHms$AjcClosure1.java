/*
 * AspectJ around-closure that, when advice proceeds, runs getHbrServersWithTag_aroundBody0 with
 * the registry from args[0] and the tag from state[1].
 */
package com.vmware.hms.net;

import org.aspectj.runtime.internal.AroundClosure;

public class ServerRegistryHms$AjcClosure1 extends AroundClosure {
    public ServerRegistryHms$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        ServerRegistryHms registry = (ServerRegistryHms) args[0];
        // The method's result is returned as-is for the advice to pass back.
        return ServerRegistryHms.getHbrServersWithTag_aroundBody0(registry, (String) state[1]);
    }
}
