/*
 * Models one datastore: the hosts known to mount it and, per KeySpec, a DatastoreKey counting the
 * disks on this datastore that use that key. Mounts, unmounts and disk count changes are pushed to
 * each Host, and delivery counts are recomputed from the hosts' HostKey states. For native key
 * provider keys, the recomputation also tells NkpIssueService whether the key has reached any
 * cluster host. When a key becomes delivered to every mounting host, the runtime's op trackers are
 * told so they can settle their adds.
 */
package com.vmware.hms.vmcrypt.hks.impl.core;

import com.vmware.hms.db.entities.KeyProviderType;
import com.vmware.hms.vmcrypt.hks.HostKeyService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Datastore {

    final String id;

    private final HostKeyRuntime parent;

    final Map<HostKeyService.KeySpec, DatastoreKey> keys = new HashMap<>();

    /**
     * Membership depends on Host equality; a host is listed once however often its mount is
     * reported.
     */
    final Set<Host> hosts = new HashSet<>();

    Datastore(String id, HostKeyRuntime parent) {
        this.id = id;
        this.parent = parent;
    }

    boolean isMountedOnHost(Host host) {
        return hosts.contains(host);
    }

    /**
     * @return true if the host was not yet known to mount this datastore
     */
    boolean onHostDatastoreMount(Host host) {
        // Only a first mount notifies the host with this datastore's keys; repeated reports return
        // false and do nothing.
        if (hosts.add(host)) {
            host.onHostDatastoreMount(this, keys.values());
            return true;
        }
        return false;
    }

    void onHostDatastoreUnmount(Host host) {
        // The host is removed before the counts are recomputed, so it no longer counts toward
        // delivery; the host is told afterwards.
        if (hosts.remove(host)) {
            for (DatastoreKey dKey : keys.values()) {
                dKey.onHostDatastoreUnmount();
            }
            host.onHostDatastoreUnmount(this, keys.values());
        }
    }

    /**
     * Creates the entry on first use, and the new DatastoreKey computes its delivery count at
     * once. Each call adds one disk and pushes that to every mounting host. The key is registered
     * with the add operation only while one is being set up (currentOpTracker non-null).
     */
    void addKey(HostKeyService.KeySpec key) {
        DatastoreKey dKey = keys.get(key);
        if (dKey == null) {
            dKey = new DatastoreKey(key);
            keys.put(key, dKey);
        }
        dKey.incDiskCount();
        if (parent.currentOpTracker != null) {
            parent.currentOpTracker.trackDatastoreKey(dKey);
        }
    }

    /**
     * An unknown key is logged and ignored; a known key keeps its map entry even when its count
     * reaches zero.
     */
    void removeKey(HostKeyService.KeySpec key) {
        DatastoreKey dKey = keys.get(key);
        if (dKey != null) {
            dKey.decDiskCount();
        } else {
            HostKeyRuntime.LOG.debug(this + " skip removeKey " + key + " (not present)");
        }
    }

    /**
     * Unlike unmount, the removed host itself is not notified here.
     */
    void onHostRemoved(Host host) {
        if (hosts.remove(host)) {
            for (DatastoreKey dKey : keys.values()) {
                dKey.onHostRemoved(host);
            }
        }
    }

    /**
     * Keys with no disks are skipped, so their NKP access state is not refreshed here.
     */
    void computeKeysHostDeliveryCounts() {
        for (final DatastoreKey dKey : keys.values()) {
            if (dKey.diskCount > 0) {
                dKey.computeHostDeliveryCount();
            }
        }
    }

    class DatastoreKey {
        final HostKeyService.KeySpec key;
        int diskCount;
        /**
         * Kept only for toString; the live count is returned by computeHostDeliveryCount.
         */
        int toStringHostDeliveryCount;
        boolean nkpInaccessible = false;

        DatastoreKey(HostKeyService.KeySpec key) {
            this.key = key;
            computeHostDeliveryCount();
        }

        Datastore getParent() {
            return Datastore.this;
        }

        /**
         * Counts mounting hosts whose HostKey is delivered. For NKP keys, it separately counts
         * delivered hosts under a cluster, and a host with unknown parent counts as one. Example:
         * an NKP key delivered to a standalone host and to a host of unknown parent gives 2 (1),
         * so it is accessible; if both hosts were standalone, it gives 2 (0) and is marked
         * inaccessible. Delivery to no host clears the flag.
         */
        int computeHostDeliveryCount() {
            int hostDeliveryCount = 0;
            boolean isNkpKey = key.keyProviderType == KeyProviderType.nativeProvider;
            int nkpHostDeliveryCount = 0;
            for (Host host : hosts) {
                Host.HostKey hKey = host.keys.get(key);
                if (hKey != null && hKey.isDelivered()) {
                    ++hostDeliveryCount;
                    if (isNkpKey) {
                        if (host.parentIsCluster != null) {
                            if (host.parentIsCluster) {
                                ++nkpHostDeliveryCount;
                            }
                        } else {
                            HostKeyRuntime.LOG.debug("{} : unknown if host {} parent is cluster - count it as if it is", this, host.hostId);
                            ++nkpHostDeliveryCount;
                        }
                    }
                }
            }
            this.toStringHostDeliveryCount = hostDeliveryCount;
            if (isNkpKey) {
                if (hostDeliveryCount > 0) {
                    //inaccessible when the key is delivered only to hosts outside a cluster
                    setNkpInaccessible(nkpHostDeliveryCount == 0);
                } else {
                    //not delivered to any host yet: not reported as inaccessible
                    setNkpInaccessible(false);
                }
            }
            HostKeyRuntime.LOG.debug("computeHostDeliveryCount: {}{} for {}", hostDeliveryCount, isNkpKey ? " (" + nkpHostDeliveryCount + ")" : "", this);
            return hostDeliveryCount;
        }

        /**
         * Acts only on a real change, and only then reports the new state with this datastore's id
         * to NkpIssueService.
         */
        public void setNkpInaccessible(boolean nkpInaccessible) {
            if (nkpInaccessible == this.nkpInaccessible)
                return;
            this.nkpInaccessible = nkpInaccessible;
            if (nkpInaccessible) {
                HostKeyRuntime.LOG.warn("nkpInaccessible=true for {}", this);
            } else {
                HostKeyRuntime.LOG.debug("nkpInaccessible=false for {}", this);
            }
            parent.nkpIssueService.onKeyAccessChange(key, nkpInaccessible, id);
        }

        private void onHostRemoved(Host host) {
            computeHostDeliveryCount();
        }

        private void onHostDatastoreUnmount() {
            computeHostDeliveryCount();
        }

        /**
         * Going below zero is clamped to 0 and logged with a stack trace, but every host is still
         * told to remove one disk.
         */
        private void decDiskCount() {
            int old = diskCount;
            if (diskCount >= 1) {
                --diskCount;
            } else {
                HostKeyRuntime.LOG.warn("attempt to decrease disk count "+diskCount +" in "+this, new IllegalStateException());
                diskCount = 0;
            }
            HostKeyRuntime.LOG.debug("dec_dkey_disks: "+old+" - 1 = "+diskCount+" in "+this);
            for (Host host : hosts) {
                host.removeKey(this, 1);
            }
        }

        private void incDiskCount() {
            int old = diskCount;
            ++diskCount;
            HostKeyRuntime.LOG.debug("inc_dkey_disks: "+old+" + 1 = "+diskCount+" in "+this);
            for (Host host : hosts) {
                host.addKey(this, 1);
            }
        }

        /**
         * @return true if key is delivered to all hosts that mount corresponding datastore
         */
        boolean isDeliveredToAllHosts() {
            // With no mounting hosts, 0 == 0 yields true; AddOpTracker checks for that case first.
            if (computeHostDeliveryCount() == hosts.size()) {
                return true;
            }
            return false;
        }

        /**
         * Only recounts; trackers are not notified when a key leaves a host.
         */
        void onKeyRemovedFromHost() {
            computeHostDeliveryCount();
        }

        /**
         * Trackers whose check settles their future are dropped from the runtime's opTrackers.
         */
        void onKeyAddedToHost() {
            if (isDeliveredToAllHosts()) {

                parent.opTrackers.keySet().removeIf(opTracker ->
                        opTracker.onDatastoreKeyFullyDelivered(this, id));

            }
        }

        @Override
        public String toString() {
            return "DatastoreKey[ds=" + id + "; key=" + key +
                    "; disks=" + diskCount + "; hostDeliveryCount=" + toStringHostDeliveryCount + "; nkpInaccessible="+ nkpInaccessible + ']';
        }
    }

}
