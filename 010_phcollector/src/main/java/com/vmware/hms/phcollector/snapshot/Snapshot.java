/*
 * Holds the state of one collection pass: the local HMS server, maps of paired HBR and HMS servers
 * keyed by UUID, the replication entries, the HBR server resources and the HMS and vCenter product
 * instances. createResources first syncs server data from the data provider, then runs the
 * resource factories in turn, each reading what earlier steps stored here. It finishes by building
 * the two product instances from the local server. A peer-site lookup that misses can trigger a
 * full resync in the middle of the pass.
 */
package com.vmware.hms.phcollector.snapshot;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.resources.HbrServerResource;
import com.vmware.hms.phcollector.model.resources.HmsServerResource;
import com.vmware.hms.phcollector.model.resources.ReplicationResource;
import com.vmware.hms.phcollector.model.resources.VmDiskResource;
import com.vmware.hms.phcollector.model.resources.crd.ProductInstance;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Snapshot {
    private static final Logger LOG = LoggerFactory.getLogger(Snapshot.class);
    private HmsPhoneHomeDataProvider dataProvider;

    /**
     * Pairs a replication resource with the group info and vCenter VM info it was built from.
     * vmInfo is null for incoming replications, and the disk list starts empty and is filled by
     * VmDiskResourceFactory.
     */
    public static class ReplicationEntry {
        private final ReplicationResource replicationResource;
        private final Group.ExtendedInfo info;
        private final HmsPhoneHomeDataProvider.VirtualMachineInfo vmInfo;
        private final List<VmDiskResource> vmDiskResources = new LinkedList<>();

        public ReplicationEntry(ReplicationResource replicationResource, Group.ExtendedInfo info, HmsPhoneHomeDataProvider.VirtualMachineInfo vmInfo) {
            this.replicationResource = replicationResource;
            this.info = info;
            this.vmInfo = vmInfo;
        }

        public void addVmDiskResource(VmDiskResource vmDiskResource) {
            vmDiskResources.add(vmDiskResource);
        }

        public ReplicationResource getReplicationResource() {
            return replicationResource;
        }

        public Group.ExtendedInfo getInfo() {
            return info;
        }

        public HmsPhoneHomeDataProvider.VirtualMachineInfo getVmInfo() {
            return vmInfo;
        }

        public List<VmDiskResource> getVmDiskResources() {
            return vmDiskResources;
        }
    }

    /**
     * Peer data that a replication resource needs: the pairing id and the VC id of the paired
     * target.
     */
    public interface PeerSite {
        String getPairingId();
        String getPairedTargetVcId();
    }

    /**
     * A peer HMS server with its fetched info, which serves as the PeerSite for replications to or
     * from its site.
     */
    public static class HmsServerEntry implements PeerSite {
        private final HmsServer server;
        private final HmsServer.Info info;

        public HmsServerEntry(HmsServer server, HmsServer.Info info) {
            this.server = server;
            this.info = info;
        }

        @Override
        public String getPairingId() {
            // The pairing id is the value of the peer server's managed object reference.
            return server._getRef().getValue();
        }

        @Override
        public String getPairedTargetVcId() {
            return getVcUuid();
        }

        public String getVcUuid() {
            // Assumes the connection params are ForeignSiteParams; any other type throws
            // ClassCastException.
            ForeignSiteParams connParams = (ForeignSiteParams) info.getConnectionParams();
            return connParams.getVcUuid();
        }

        public HmsServer.Info getInfo() {
            return info;
        }
    }

    /**
     * Both maps are filled by syncExternalSystems and rebuilt on each resync. Keys are the HBR
     * UUID and the peer HMS UUID, and a later server with the same UUID replaces an earlier one.
     */
    private Map<String, HmsPhoneHomeDataProvider.HbrServerInfo> hbrServers = new HashMap<>();
    private Map<String, HmsServerEntry> hmsServers = new HashMap<>();

    private HmsServerResource localHmsServer;
    private List<ReplicationEntry> replicationResources = new ArrayList<>();
    private List<HbrServerResource> hbrServerResources = new ArrayList<>();

    private ProductInstance hmsProductInstance;
    private ProductInstance vcProductInstance;

    public Snapshot(HmsPhoneHomeDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void createResources() {
        LOG.debug("createResources...");

        // This sync must come first, because the factories and both product instances read the
        // local server or the peer maps it fills.
        syncExternalSystems();

        // order of the methods and operations is important

        ReplicationResourceFactory rrf = new ReplicationResourceFactory(this);
        rrf.createResources();

        HbrServerResourceFactory hrf = new HbrServerResourceFactory(this);
        hrf.createResources();

        // Runs after the replication factory because it walks the replication entries and attaches
        // disk resources to them.
        VmDiskResourceFactory vdf = new VmDiskResourceFactory(this);
        vdf.createResources();

        // Both product instances are built from the local server captured by the sync, not from
        // the collected resources.
        hmsProductInstance = ProductInstance.createHmsProductInstance(
                localHmsServer.getId(), localHmsServer.getVersion(), dataProvider.getHmsBuildNumber());

        vcProductInstance = ProductInstance.createVcProductInstance(
                localHmsServer.getVcUuid(), localHmsServer.getVcVersion(), dataProvider.getVcBuildNumber());

        LOG.debug("createResources...OK");
    }

    /**
     * Rebuilds the local server and both peer maps from the data provider. Each call discards the
     * old map contents, so it can also run mid-pass during a peer lookup.
     */
    void syncExternalSystems() {
        LOG.debug("syncExternalSystems");

        // 1. fetch local server first
        localHmsServer =
                HmsServerResourceFactory.createHmsServerResource(dataProvider);

        // 2. fetch paired HBR servers
        hbrServers.clear();
        // A null list leaves the map empty instead of failing.
        HmsPhoneHomeDataProvider.HbrServerInfo[] hbrList = dataProvider.getAllHbrServers();
        if (hbrList != null) {
            for (HmsPhoneHomeDataProvider.HbrServerInfo hbr : hbrList) {
                hbrServers.put(hbr.info.uuid, hbr);
            }
        }

        // 3. fetch paired HMS servers
        hmsServers.clear();
        HmsServer[] hmsList = dataProvider.getAllPeerVcSites();
        if (hmsList != null) {
            for (HmsServer hms : hmsList) {
                try {
                    // Each peer's info is fetched with a blocking call. One failure aborts the
                    // sync unchecked and leaves the HMS map partly filled.
                    Future<HmsServer.Info> f = new BlockingFuture<>();
                    hms.getInfo(f);
                    HmsServer.Info info = f.get();

                    String uuid = info.getUuid();
                    hmsServers.put(uuid, new HmsServerEntry(hms, info));
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns the cached entry when present. On a miss with resync set, it resyncs everything and
     * retries once with resync off, so the recursion stops after one level and a second miss
     * returns null.
     */
    public HmsServerEntry findPeerVcSiteByUuid(String uuid, boolean resync) {
        HmsServerEntry result = hmsServers.get(uuid);
        if (result != null) {
            return result;
        }

        if (resync) {
            LOG.info("Cannot find VC site with uuid[" + uuid + "], resync");
            syncExternalSystems();
            return findPeerVcSiteByUuid(uuid, false);
        }

        return null;
    }

    public HmsServerResource getLocalHmsServer() {
        return localHmsServer;
    }

    public void addReplicationResource(ReplicationResource rr, Group.ExtendedInfo info, HmsPhoneHomeDataProvider.VirtualMachineInfo vmInfo) {
        replicationResources.add(new ReplicationEntry(rr, info, vmInfo));
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by callers change the
     * snapshot.
     */
    public List<ReplicationEntry> getReplicationResources() {
        return replicationResources;
    }

    public Map<String, HmsPhoneHomeDataProvider.HbrServerInfo> getHbrServers() {
        return hbrServers;
    }

    public void addHbrServerResource(HbrServerResource r) {
        hbrServerResources.add(r);
    }

    public List<HbrServerResource> getHbrServerResources() {
        return hbrServerResources;
    }

    public HmsPhoneHomeDataProvider getDataProvider() {
        return dataProvider;
    }

    public ProductInstance getHmsProductInstance() {
        return hmsProductInstance;
    }

    public ProductInstance getVcProductInstance() {
        return vcProductInstance;
    }
}
