/*
 * Tracks, for one host, how many disks on its mounted datastores need each key, and turns changes
 * in those counts into pending add or remove requests. Mounting and unmounting datastores, or
 * adding and removing keys directly, only changes the counts. A key going from zero disks to some
 * disks is queued for adding, and one going back to zero is queued for removal. Either change also
 * puts the host into the parent's hostsForUpdate, and a later call to sync hands both queues to
 * the parent's scheduler. The onAddComplete and onRemoveComplete callbacks then settle each key's
 * state and tell the matching datastore keys.
 */
package com.vmware.hms.vmcrypt.hks.impl.core;

import com.vmware.hms.vmcrypt.hks.HostKeyService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the keys a host needs, counted by the disks on its mounted datastores,
 * and the keys that still have to be added to or removed from the host.
 */
class Host 
{
    /**
     * Lifecycle of one key on this host; isDelivered treats only ADD_OK as delivered.
     */
    enum HostKeyState {
        INITIAL,
        ADD_REQUESTED,
        ADD_OK,
        ADD_FAILED,
        REM_REQUESTED,
        REM_OK,
        REM_FAILED;
    }

    final String hostId;
    private final HostKeyRuntime parent;
    final Map<HostKeyService.KeySpec, HostKey> keys = new HashMap<>();
    final Set<HostKeyService.KeySpec> keysForAdd = new LinkedHashSet<>();           // in 'ADD_REQUESTED' state; flushed during 'sync'
    private final Set<HostKeyService.KeySpec> keysForRemove = new LinkedHashSet<>();// in 'REM_REQUESTED' state; flushed during 'sync'
    final Set<Datastore> datastores = new HashSet<>();
    /**
     * Left null until the first setParentIsCluster call, so that first call always triggers a
     * recount.
     */
    Boolean parentIsCluster;

    Host(String hostId, HostKeyRuntime parent)
    {
        this.hostId = hostId;
        this.parent = parent;
    }

    /**
     * A key seen for the first time starts at zero disks, so adding 3 disks moves it from 0 to 3
     * and queues an add request.
     */
    void addKey(Datastore.DatastoreKey dKey, int diskCount) {
        HostKey hKey = keys.get(dKey.key);
        if (hKey == null) {
            hKey = new HostKey(dKey.key);
            keys.put(dKey.key, hKey);
        }
        hKey.incDiskCount(diskCount);
    }

    /**
     * For a new key the increment queues an add as usual. The state is then forced to ADD_OK and
     * the key withdrawn from keysForAdd, so a later removeKey(key, 1) reaches zero and queues only
     * a removal. The host stays in the parent's hostsForUpdate.
     */
    void addFakeKeyForRemoval(HostKeyService.KeySpec key) {
        HostKey hKey = keys.get(key);
        if (hKey == null) {
            hKey = new HostKey(key);
            keys.put(key, hKey);
        }

        hKey.incDiskCount(1);
        // We pretend that key is already ADD_OKed
        hKey.state = HostKeyState.ADD_OK;

        keysForAdd.remove(key);
    }

    void removeKey(Datastore.DatastoreKey dKey, int diskCount) {
        removeKey(dKey.key, diskCount);
    }

    /**
     * Keys this host never counted are ignored.
     */
    void removeKey(HostKeyService.KeySpec key, int diskCount)
    {
        HostKey hKey = keys.get(key);
        if (hKey != null) {
            hKey.decDiskCount(diskCount);
        }
    }

    void sync(String opId)
    {
        // The op id is used only in the debug log line.
        opId = (opId == null) ? parent.executor.getCurrentOpId() : opId;
        HostKeyRuntime.LOG.debug(this + ".sync for op #" + opId);

        if (!keysForAdd.isEmpty()) {
            // Within one sync the adds are scheduled before the removes.
            parent.sync.scheduleHostKeyUpdate(hostId, keysForAdd, true);
            keysForAdd.clear();
        }

        if (!keysForRemove.isEmpty()) {
            parent.sync.scheduleHostKeyUpdate(hostId, keysForRemove, false);
            keysForRemove.clear();
        }
    }

    void onHostDatastoreMount(Datastore ds, Collection<Datastore.DatastoreKey> datastoreKeys)
    {
        datastores.add(ds);

        for (Datastore.DatastoreKey dKey : datastoreKeys) {
            addKey(dKey, dKey.diskCount);
        }
    }

    void onHostDatastoreUnmount(Datastore ds, Collection<Datastore.DatastoreKey> datastoreKeys)
    {
        datastores.remove(ds);

        for (Datastore.DatastoreKey dKey : datastoreKeys) {
            removeKey(dKey, dKey.diskCount);
        }

    }

    void onHostRemoved() {
        for (Datastore ds : datastores) {
            ds.onHostRemoved(this);
        }

        // Each tracker reports whether it is finished with this host; those returning true are
        // dropped.
        parent.opTrackers.keySet().removeIf(opTracker -> opTracker.onHostRemoved(hostId));
    }

    /**
     * Sets whether the host's parent is a cluster; on a change,
     * the datastores recompute their keys' host delivery counts.
     */
    void setParentIsCluster(boolean parentIsCluster)
    {
        // The null test comes first so the comparison never unboxes a null Boolean.
        if (this.parentIsCluster == null || this.parentIsCluster != parentIsCluster) {
            this.parentIsCluster = parentIsCluster;
            // Keys / Hosts delivery counts depend on this
            for (Datastore ds : datastores) {
                ds.computeKeysHostDeliveryCounts();
            }
        }
    }

    @Override
    public String toString()
    {
        return "Host[" + hostId + ']';
    }

    class HostKey {
        final HostKeyService.KeySpec key;
        int diskCount;
        HostKeyState state = HostKeyState.INITIAL;

        HostKey(HostKeyService.KeySpec key)
        {
            this.key = key;
        }

        private void incDiskCount(int count)
        {
            int old = diskCount;
            diskCount += count;
            HostKeyRuntime.LOG.debug("inc_hkey_disks: " + old + " + " + count + " = " + diskCount + " in " + this);

            // Only the step up from zero queues a request: 2 + 1 = 3 just updates the count.
            if (old == 0 && diskCount > 0) {
                // request host to add key, if not yet
                keysForAdd.add(key);
                keysForRemove.remove(key);
                parent.hostsForUpdate.add(Host.this);
                HostKeyState oldState = this.state;
                state = HostKeyState.ADD_REQUESTED;
                HostKeyRuntime.LOG.debug("request addKeys: switch " + oldState + " -> " + state + " in " + this);
            }
        }

        private void decDiskCount(int count)
        {
            int old = diskCount;
            // Decreasing by more than the current count is logged with a stack trace and clamps to
            // zero, so 2 - 5 ends at 0.
            if (diskCount >= count) {
                diskCount -= count;
                HostKeyRuntime.LOG.debug("dec_hkey_disks: " + old + " - " + count + " = " + diskCount + " in " + this);
            }
            else {
                HostKeyRuntime.LOG.warn("attempt to decrease disk count " + this.diskCount +  " with " + count + " in " + this,
                        new IllegalStateException());
                diskCount = 0;
            }
            // Any drop to zero queues a removal, whatever the state. From ADD_REQUESTED the key
            // may also still sit in keysForAdd, in which case sync schedules the add before the
            // remove.
            if (old > 0 && diskCount == 0) {
                switch (state) {

                    // In these states the key never reached the host, so trackers waiting on the
                    // add are told it became a removal.
                    case ADD_REQUESTED:
                    case ADD_FAILED:
                        notifyOpTrackersKeySwitchedFromAddToRemove();
                }

                // request host to remove key
                keysForRemove.add(key);
                parent.hostsForUpdate.add(Host.this);
                HostKeyState oldState = this.state;
                state = HostKeyState.REM_REQUESTED;
                HostKeyRuntime.LOG.debug("request removeKeys: switch " + oldState + " -> " + state + " in " + this);
            }
        }

        // Op trackers that are done with this switch are dropped
        private void notifyOpTrackersKeySwitchedFromAddToRemove()
        {
            // A tracker is dropped when its callback returns true.
            parent.opTrackers.keySet().removeIf(opTracker -> opTracker.onKeySwitchedFromAddToRemove(this));
        }

        void onAddComplete(boolean success)
        {
            HostKeyState old = this.state;
            // If the count fell to zero while the add was pending, the state stays REM_REQUESTED.
            // On success the datastores are still told that the key reached the host.
            if (this.diskCount > 0) {
                state = success ? HostKeyState.ADD_OK : HostKeyState.ADD_FAILED;
            }
            HostKeyRuntime.LOG.debug("switch " + old + " -> " + state + " in " + this);
            if (success) {
                for (Datastore ds : datastores) {
                    Datastore.DatastoreKey dKey = ds.keys.get(key);
                    if (dKey != null) {
                        dKey.onKeyAddedToHost();
                    }
                }
            }
        }

        void onRemoveComplete(boolean success)
        {
            HostKeyState old = this.state;
            // key might already be readded
            if (this.diskCount == 0) {
                state = success ? HostKeyState.REM_OK : HostKeyState.REM_FAILED;
            }
            HostKeyRuntime.LOG.debug("switch " + old +  " -> " + state + " in " + this);
            if (success) {
                for (Datastore ds : datastores) {
                    Datastore.DatastoreKey dKey = ds.keys.get(key);
                    if (dKey != null) {
                        dKey.onKeyRemovedFromHost();
                    }
                }
            }
        }

        /**
         * Every state other than ADD_OK, including ADD_REQUESTED, counts as not delivered.
         */
        boolean isDelivered() {
            if (state == HostKeyState.ADD_OK) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString()
        {
            return new StringBuilder().append("HostKey[host=").append(hostId)
                    .append("; key=").append(key)
                    .append("; disks=").append(diskCount)
                    .append(']').toString();
        }
    }
}
