/*
 * Follows one addKeys operation until its future can be settled. While the operation is being set
 * up, the runtime registers DatastoreKeys through trackDatastoreKey and then calls setupComplete;
 * later delivery, unmount, host-removal and switch-to-remove events call back in. Each callback
 * re-runs check() over all tracked keys and returns true once the future has been completed, which
 * callers use to drop the tracker, as DatastoreKey.onKeyAddedToHost does with removeIf. Completion
 * is posted to the runtime's scheduler, so future dependents do not run on the calling thread.
 */
package com.vmware.hms.vmcrypt.hks.impl.core;

import com.vmware.hms.vmcrypt.hks.HostKeyService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

class AddOpTracker {
    private final HostKeyService.DiskKeySpec[] specs;
    private final CompletableFuture<Void> future;
    private final String id;
    private final HostKeyRuntime parent;
    /**
     * DatastoreKey has no equals override, so a key reached through several disks is held once by
     * identity.
     */
    private Set<Datastore.DatastoreKey> datastoreKeys = new HashSet<>();

    AddOpTracker(HostKeyService.DiskKeySpec[] specs, CompletableFuture<Void> future,
            String addKeysOpId, HostKeyRuntime parent) {
        this.specs = specs;
        this.future = future;
        id = addKeysOpId;
        this.parent = parent;
    }

    void trackDatastoreKey(Datastore.DatastoreKey dKey) {
        datastoreKeys.add(dKey);
    }

    boolean setupComplete() {
        return check();
    }

    /**
     * The arguments are unused; the whole tracked set is re-evaluated.
     */
    boolean onDatastoreKeyFullyDelivered(Datastore.DatastoreKey dKey, String datastoreId) {

        return check();

    }

    boolean onHostDatastoreUnmount(String hostId, String datastoreId) {

        return check();

    }

    /**
     * Returns nothing and skips check(), so a mount alone never settles the operation.
     */
    void onHostDatastoreMount(String hostId, String datastoreId) {
        // a new mount on a tracked key is handled as a key add, nothing to do here
    }

    boolean onHostRemoved(String hostId) {

        return check();

    }

    boolean onKeySwitchedFromAddToRemove(Host.HostKey hostKey) {
        return check();
    }

    /**
     * Precedence: the first key whose datastore has no hosts fails the operation at once.
     * Otherwise, success requires every key to be delivered to all mounting hosts. Failing that,
     * any undelivered key whose disk count has fallen to zero fails the operation, and anything
     * else leaves it pending. Example: three keys, two delivered and one undelivered at zero
     * disks, gives success=2 != 3 and switchedToRemove=1, so it fails. isDeliveredToAllHosts
     * recomputes counts and may report NKP access changes as a side effect.
     */
    private boolean check() {
        int success = 0;
        int switchedToRemove = 0;

        for (Datastore.DatastoreKey dKey : datastoreKeys) {

            Datastore datastore = dKey.getParent();

            if (datastore.hosts.isEmpty()) {
                // no host mounts the datastore, so the key cannot be delivered
                String msg = dKey + " cannot be delivered" +
                        " as there are no" +
                        " hosts that mount " + datastore.id;
                HostKeyRuntime.LOG.debug(this + " FAILURE: " + msg);
                completeFuture(new IllegalStateException(msg));
                return true;
            }

            if (dKey.isDeliveredToAllHosts()) {
                success++;
                continue;
            }

            if (dKey.diskCount == 0) {
                HostKeyRuntime.LOG.debug(this + " " + dKey + " switched to remove");
                switchedToRemove++;
                // removal is requested for this dKey while its key was not
                // delivered to all hosts yet- the add can never complete
            }

        }

        // An empty tracked set gives 0 == 0, so an add that tracked no keys succeeds at once.
        if (success == datastoreKeys.size()) {

            completeFuture(null);

            return true;
        }

        if (switchedToRemove > 0) {
            completeFuture(new IllegalStateException(switchedToRemove + " datastore key(s) switched to remove"));
            return true;
        }

        return false;
    }

    private void completeFuture(Throwable error) {
        HostKeyRuntime.LOG.debug(this + " COMPLETE " + "(" + (error == null ? "success" : "failure") + ")");
        parent.scheduler.execute(() -> {
            if (error == null) {
                future.complete(null);
            } else {
                future.completeExceptionally(error);
            }
        });
    }

    @Override
    public String toString() {
        return "AddOpTracker[#" + id + ']';
    }
}
