/*
 * Turns the HBR server details held in a Snapshot into HbrServerResource objects and adds them
 * back to the same snapshot. Each resource is tagged with the local HMS server's id, so
 * createResources must run after the snapshot holds both that server and the HBR server map.
 */
package com.vmware.hms.phcollector.snapshot;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.resources.HbrServerResource;

import java.util.Map;

public class HbrServerResourceFactory {
    private Snapshot snapshot;

    public HbrServerResourceFactory(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    void createResources() {
        String hmsServerUuid = snapshot.getLocalHmsServer().getId();
        Map<String, HmsPhoneHomeDataProvider.HbrServerInfo> map = snapshot.getHbrServers();
        for (HmsPhoneHomeDataProvider.HbrServerInfo info : map.values()) {
            String id = info.info.getUuid();
            Long build = (long)info.buildNumber;
            HbrServerResource r = new HbrServerResource(id, info.version, build, hmsServerUuid);
            snapshot.addHbrServerResource(r);
        }
    }
}
