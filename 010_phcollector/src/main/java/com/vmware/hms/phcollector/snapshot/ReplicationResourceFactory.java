/*
 * Builds one ReplicationResource for each replication group known to the local HMS server and
 * stores each one in the shared Snapshot. Incoming groups are paged from the ReplicaManager and
 * outgoing groups from the ReplicationManager. Each group's extended info then goes through
 * createReplicationResource, which derives ids, settings, pairing and datastore data and appends
 * the result with Snapshot.addReplicationResource. The Snapshot must already be synced, because
 * the local HMS server and the peer site map are read from it. A failure on one group is logged
 * and that group is skipped, while a failure fetching a page aborts the whole pass.
 */
package com.vmware.hms.phcollector.snapshot;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.DatastoreType;
import com.vmware.hms.phcollector.model.PairingType;
import com.vmware.hms.phcollector.model.ReplicationDirection;
import com.vmware.hms.phcollector.model.ReplicationType;
import com.vmware.hms.phcollector.model.resources.ReplicationResource;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.VirtualMachineExtendedInfo;
import com.vmware.vim.binding.hms.remote.ServerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationResourceFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationResourceFactory.class);
    private Snapshot snapshot;

    public ReplicationResourceFactory(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Incoming groups are collected before outgoing ones, so entries in the snapshot list keep
     * that order. The closing log counts every entry the snapshot holds, including any added
     * before this call.
     */
    void createResources() {
        LOG.debug("createReplicationResources...");
        createIncomingReplicationResources();
        createOutgoingReplicationResources();
        LOG.debug("createReplicationResources...OK (" + snapshot.getReplicationResources().size() + ")");
    }

    void createIncomingReplicationResources() {
        ReplicaManager rm = snapshot.getDataProvider().getReplicaManager();

        // The offset grows by the count actually returned, not by pageSize, and the loop ends on
        // the first empty page. With 250 groups the pages start at 0, 100, 200 and 250, and the
        // last one holds none, so there are four calls in all.
        int pageSize = 100;
        int start = 0;

        try {
            Group.ExtendedInfo[] info = null;
            do {
                LOG.debug("getIncomingReplicationExtendedInfoPage start=" + start + "...");
                // A fresh BlockingFuture is used for each call, and get() below waits until that
                // page arrives.
                Future<Group.ExtendedInfo.Page> f = new BlockingFuture<>();
                rm.getIncomingReplicationExtendedInfoPage(null, start, pageSize, null, null, f);
                Group.ExtendedInfo.Page p = f.get();
                info = p.getInfo();
                int len = info.length;
                LOG.debug("getIncomingReplicationExtendedInfoPage start=" + start + "..." +
                        len + " replication(s) found");
                for (int i = 0; i < len; i++) {
                    try {
                        // false marks the group as incoming, which leaves the VM id and the stored
                        // VM info null.
                        createReplicationResource(info[i], false);
                    } catch (Exception ignore) {
                        // Let other resources to be created; just print the stack trace to log
                        LOG.error("FAILED to create " + ReplicationResource.class.getSimpleName() + ": ", ignore);
                    }
                }
                start += len;
            } while (info.length > 0);
        } catch (InterruptedException | ExecutionException e) {
            // A fetch failure is rethrown unchecked and stops the pass, unlike a single bad group,
            // which is only logged.
            throw new RuntimeException(e);
        }
    }

    void createOutgoingReplicationResources() {
        ReplicationManager rm = snapshot.getDataProvider().getReplicationManager();

        int pageSize = 100;
        int start = 0;

        try {
            Group.ExtendedInfo[] info = null;
            do {
                LOG.debug("getOutgoingReplicationExtendedInfoPage start=" + start + "...");
                Future<Group.ExtendedInfo.Page> f = new BlockingFuture<>();
                rm.getOutgoingReplicationExtendedInfoPage(null, start, pageSize, null, f);
                Group.ExtendedInfo.Page p = f.get();
                info = p.getInfo();
                int len = info.length;
                LOG.debug("getOutgoingReplicationExtendedInfoPage start=" + start + "..." +
                        len + " replication(s) found");
                for (int i = 0; i < len; i++) {
                    try {
                        // true makes createReplicationResource look up the VM in vCenter and treat
                        // the destination site as the peer.
                        createReplicationResource(info[i], true);
                    } catch (Exception ignore) {
                        // Let other resources to be created; just print the stack trace to log
                        LOG.error("FAILED to create " + ReplicationResource.class.getSimpleName() + ": ", ignore);
                    }
                }
                start += len;
            } while (info.length > 0);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every input yields Vc2Vc: the HmsGroup case only breaks out of the switch, and there is no
     * other case.
     */
    static ReplicationType getReplicationType(ManagedObjectReference mo) {
        switch(mo.getType()) {
            case GroupMoRef.HMS_GROUP_MO_TYPE:
                break;
        }

        return ReplicationType.Vc2Vc;
    }

    /**
     * Vc2Vc and every other type share one branch: a group whose id ends in a robo suffix is
     * paired LOCAL, and any other group is paired VC2VC.
     */
    static PairingType getPairingType(ReplicationType type, boolean isRoboReplication) {
        switch(type) {
            case Vc2Vc:
            default:
                return isRoboReplication ? PairingType.LOCAL : PairingType.VC2VC;
        }
    }

    /**
     * For an outgoing group the peer is the destination site, and for an incoming one it is the
     * source site. A lookup miss resyncs the snapshot once before giving up. Types other than
     * Vc2Vc give null.
     */
    private Snapshot.PeerSite findPeerSite(ReplicationType type, boolean isOutgoing, Group.ExtendedInfo info) {
        if (type == ReplicationType.Vc2Vc) {
            if (isOutgoing) {
                String peerSiteUuid = info.getDestinationSiteUuid();
                return snapshot.findPeerVcSiteByUuid(peerSiteUuid, true);
            }

            String peerSiteUuid = info.getSourceSiteUuid();
            return snapshot.findPeerVcSiteByUuid(peerSiteUuid, true);
        }

        return null;
    }

    /**
     * Strips the robo group suffix from the replication id and returns the part
     * after the first '-', so both robo groups of a replication share the same protectionId.
     */
    private static String extractProtectionId(String replicationId) {
        // With replicationId "g-7_PRIMARY" the suffix is removed first, leaving "g-7", and the
        // result is "7". With "a-b-c" only the first '-' counts, giving "b-c".
        String protectionId = GroupMoRef.stripSuffix(replicationId);

        int i = protectionId.indexOf('-');
        // An id with no '-' throws here. The paging loops log that exception and skip only this
        // group.
        if (i == -1) {
            throw new IllegalArgumentException("invalid replicationId [" + replicationId + "]");
        }
        return protectionId.substring(i + 1);
    }

    /**
     * Reads the group's id, settings, servers and first VM, resolves the peer site, and appends
     * one resource with its source info to the snapshot. Any exception escapes to the caller's
     * per-group catch.
     */
    private void createReplicationResource(Group.ExtendedInfo info, boolean isOutgoing) {
        ManagedObjectReference mo = info.getGroup();
        String replicationId = mo.getValue();
        LOG.debug("createReplicationResource(" + replicationId + ")");

        String protectionId = extractProtectionId(replicationId);
        boolean isRoboReplication = GroupMoRef.isRoboGroupId(replicationId);

        Group.Settings settings = info.getSettings();
        long rpoMinutes = settings.getRpo();
        boolean networkCompressionEnabled = settings.isNetworkCompressionEnabled();
        Boolean lwdEncryptionEnabled = settings.getLwdEncryptionEnabled();
        boolean datasetsReplicationEnabled = settings.getDataSetsReplicationEnabled();
        boolean quiescing = settings.isQuiesceGuestEnabled();
        int mpitSlots = getNumberOfMpitSlots(settings.getRetentionPolicy());
        Boolean scaleout = settings.getScaleOut();

        // A group with no HBR server assigned keeps a null HBR UUID.
        String hbrServerUuid = null;
        ServerInfo hbrServerInfo = info.getHbr();
        if (hbrServerInfo != null) {
            hbrServerUuid = hbrServerInfo.getUuid();
        }

        String hmsServerUuid = snapshot.getLocalHmsServer().getId();
        String vcUuid = snapshot.getLocalHmsServer().getVcUuid();

        String recoveredBy = info.getRecoverySolution();
        // A missing or blank recovery solution, including one made only of spaces, is reported as
        // "HMS".
        if (recoveredBy == null || recoveredBy.trim().isEmpty()) {
            recoveredBy = "HMS";
        }

        ReplicationType type = getReplicationType(mo);
        ReplicationDirection direction = isOutgoing ? ReplicationDirection.OUTGOING : ReplicationDirection.INCOMING;
        PairingType pairingType = getPairingType(type, isRoboReplication);

        Snapshot.PeerSite peerSite = findPeerSite(type, isOutgoing, info);

        String pairingId = peerSite.getPairingId();
        String pairedTargetVcId = peerSite.getPairedTargetVcId();

        // Only the first VM of the group supplies the VM reference and the disks.
        VirtualMachineExtendedInfo hmsVmInfo = info.getVm()[0];
        ManagedObjectReference vcVmRef = hmsVmInfo.getVm();

        HmsPhoneHomeDataProvider.VirtualMachineInfo vcVmInfo = null;
        String datastoreType = DatastoreType.UNKNOWN.getCode();
        String vmId = null;
        if (isOutgoing) {
            // Only outgoing groups query vCenter for the VM. Its info is kept in the snapshot
            // entry for the later disk pass, while incoming entries store null.
            vcVmInfo = snapshot.getDataProvider().getVirtualMachineInfo(vcVmRef);
            datastoreType = vcVmInfo.datastoreType;
            vmId = createVmId(vcVmInfo.instanceUuid, vcVmInfo.uuid);
        } else {
            // incoming
            if (hmsVmInfo.getDisks() != null) {
                // Each disk overwrites datastoreType, so the type of the last disk's destination
                // datastore is the one kept. With no disks it stays UNKNOWN.
                for (Disk disk : hmsVmInfo.getDisks()) {
                    ManagedObjectReference dsRef = disk.getDestination().getDatastore();
                    datastoreType = snapshot.getDataProvider().getDatastoreType(dsRef);
                }
            }
            // we cannot set VM ID for incoming replications
            vmId = null;
        }

        ReplicationResource rr = new ReplicationResource(
                replicationId, protectionId, type, direction, datastoreType, pairingType,
                pairingId, pairedTargetVcId, recoveredBy, rpoMinutes, networkCompressionEnabled,
                lwdEncryptionEnabled, datasetsReplicationEnabled, quiescing, mpitSlots,
                scaleout, hmsServerUuid, vcUuid, hbrServerUuid, vmId
        );
        // The raw group info and VM info are stored next to the resource. VmDiskResourceFactory
        // later reads the excluded disk keys and the VM disks from them.
        snapshot.addReplicationResource(rr, info, vcVmInfo);
    }

    static String createVmId(String instanceUuid, String uuid) {
        // Joins the two ids with '|': "i" and "u" give "i|u", and a null part appears as the text
        // null.
        return instanceUuid + "|" + uuid;
    }

    /**
     * Returns the sum of the slots of all tiers of the retention policy.
     */
    static int getNumberOfMpitSlots(Group.RetentionPolicy rp) {
        // A missing policy, or one with no tiers, counts as zero. Tiers of 24 and 7 slots give 31.
        if (rp == null) {
            return 0;
        }

        Group.RetentionPolicy.Tier[] tiers = rp.getTiers();
        if (tiers == null || tiers.length == 0) {
            return 0;
        }

        int count = 0;
        for (Group.RetentionPolicy.Tier tier : tiers) {
            count += tier.getNumSlots();
        }

        return count;
    }

    /**
     * Helpers for group ids that may end in a _PRIMARY or _SECONDARY suffix, which marks a robo
     * group.
     */
    static class GroupMoRef {
        private static final String HMS_GROUP_MO_TYPE = "HmsGroup";

        // recovery group suffixes
        private static final String PRIMARY_GROUP_SUFFIX = "_PRIMARY";
        private static final String SECONDARY_GROUP_SUFFIX = "_SECONDARY";

        /**
         * A null id counts as not robo instead of failing.
         */
        public static boolean isRoboGroupId(String id) {
            if (id != null
                    && (id.endsWith(PRIMARY_GROUP_SUFFIX)
                    || id.endsWith(SECONDARY_GROUP_SUFFIX))) {
                return true;
            }
            return false;
        }

        /**
         * Removes at most one suffix, checking _PRIMARY first. An id without either suffix comes
         * back unchanged.
         */
        public static String stripSuffix(String groupMoid) {
            if (groupMoid.endsWith(PRIMARY_GROUP_SUFFIX)) {
                return groupMoid.substring(0, groupMoid.length() - PRIMARY_GROUP_SUFFIX.length());
            }

            if (groupMoid.endsWith(SECONDARY_GROUP_SUFFIX)) {
                return groupMoid.substring(0, groupMoid.length() - SECONDARY_GROUP_SUFFIX.length());
            }

            return groupMoid;
        }
    }
}
