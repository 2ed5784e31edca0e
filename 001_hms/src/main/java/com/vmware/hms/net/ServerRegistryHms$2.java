/*
 * Connection handler for one HBR server that keeps the server's persisted entity. It is built with
 * the registry, an embedded flag and a service UUID, and it overrides only how the host id is
 * resolved.
 */
package com.vmware.hms.net;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.net.impl.hbr.ConnectionHandlerImpl;

import java.util.UUID;

class ServerRegistryHms$2 extends ConnectionHandlerImpl {
    final ServerRegistryHms serverRegistry;
    /**
     * The entity is read on each getHostId call rather than copied, so later changes to its host
     * id show up in the fallback.
     */
    private final HbrServerEntity state;

    ServerRegistryHms$2(ServerRegistryHms source, boolean isEmbedded, UUID serviceUuid,
            HbrServerEntity state) {
        super(isEmbedded, serviceUuid);
        this.serverRegistry = source;
        this.state = state;
    }

    // Falls back to the persisted host id when the connection does not know one yet
    @Override
    protected String getHostId() {
        String hostId = super.getHostId();
        // For example, a connection that has no host id yet returns state.getHostId(), and once
        // the connection knows its own id, the stored one is ignored.
        return hostId != null ? hostId : state.getHostId();
    }
}
