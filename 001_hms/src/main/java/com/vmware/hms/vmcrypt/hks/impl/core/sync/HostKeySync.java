/*
 * Keeps each host's keys in step with the add or remove target that callers ask for, batching
 * changes and retrying failures. Callers enqueue per-key target updates. A per-host task, delayed
 * by syncDelayMillis and run on that host's SerialExecutor, drains the queue into Key records. It
 * skips keys already in flight or already in their target state and packs the rest into add and
 * remove requests of at most 100 keys. Completions come back through onRequestCompleted, which
 * informs HostKeyRuntime first and then updates the Host: finished keys are dropped, failed ones
 * wait in a retry list, and keys whose target changed mid-flight are queued again.
 */
package com.vmware.hms.vmcrypt.hks.impl.core.sync;

import com.vmware.hms.vmcrypt.hks.HostKeyService.KeySpec;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntime;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.HostGateway;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.OpResult;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.Repository;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.Scheduler;
import com.vmware.hms.vmcrypt.hks.impl.core.sync.HostKeyRequestExecutor.Request;
import com.vmware.jvsl.util.SerialExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostKeySync {

    private static final Logger LOG = LoggerFactory.getLogger(HostKeySync.class);

    private final Scheduler scheduler;
    private final long hostRetryUpdateMillis;
    private final long syncDelayMillis;

    private final HostKeyRuntime hostKeyRuntime;

    /**
     * Host records are created lazily on the first update and dropped on host removal. A later
     * update for the same id starts a fresh Host with no key history.
     */
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private final HostKeyRequestExecutor requestExecutor;

    /**
     * A batch is sent as soon as it reaches this many keys. For example, 250 add updates drained
     * in one pass go out as requests of 100, 100 and 50.
     */
    private final int maxRequestSize = 100;

    public HostKeySync(Repository repository, HostGateway hostGateway, Scheduler scheduler, long hostRetryUpdateMillis, long syncDelayMillis, HostKeyRuntime hostKeyRuntime) {
        this.scheduler = scheduler;
        this.hostRetryUpdateMillis = hostRetryUpdateMillis;
        this.syncDelayMillis = syncDelayMillis;

        this.hostKeyRuntime = hostKeyRuntime;
        this.requestExecutor = new HostKeyRequestExecutor(repository, hostGateway, scheduler, this);
    }

    public void scheduleHostKeyUpdate(String hostId, Set<KeySpec> specs, boolean targetAdd) {
        final Host host = getHost(hostId);
        host.onHostKeyUpdate(specs, targetAdd);
    }

    /**
     * The runtime is told even when the Host is already gone, as after a failure that removed the
     * host. Only the per-key bookkeeping is skipped then.
     */
    void onRequestCompleted(long completionTime, boolean targetAdd, String hostId, OpResult[] results, String opId, boolean hostGone) {
        hostKeyRuntime.onRequestCompleted(targetAdd, hostId, results, opId, hostGone);
        final Host host = hosts.get(hostId);
        if (host != null) {
            host.onRequestCompleted(completionTime, targetAdd, results);
        }
    }

    public void onHostRemoved(String hostId) {
        LOG.debug("onHostRemoved(" + hostId + ")");
        final Host host = hosts.remove(hostId);
        if (host != null) {
            host.onHostRemoved();
        }
        requestExecutor.onHostRemoved(hostId);
    }

    private Host getHost(String hostId) {
        return hosts.computeIfAbsent(hostId, k -> new Host(hostId));
    }

    /**
     * A queued change for one key. A non-null targetAdd is a caller's requested state. Null marks
     * an internal re-check, queued after a completion or a retry, which never changes the target.
     */
    private static class Update {
        final KeySpec keySpec;
        final Boolean targetAdd;

        Update(KeySpec keySpec, Boolean targetAdd) {
            this.keySpec = keySpec;
            this.targetAdd = targetAdd;
        }

        boolean isOriginalRequest() {
            return targetAdd != null;
        }
    }

    /**
     * keys, keysForRetry and the open batches are plain collections touched only by tasks on
     * hostExecutor. updates is concurrent because callers enqueue from other threads. removed is
     * volatile because host removal sets it from outside the executor.
     */
    private class Host {

        final String hostId;

        final Map<KeySpec, Key> keys = new HashMap<>();
        final Queue<Update> updates = new ConcurrentLinkedQueue<>();
        final Map<KeySpec, Long> keysForRetry = new LinkedHashMap<>();
        final SerialExecutor hostExecutor = new SerialExecutor(scheduler::execute);
        /**
         * These are open batches that gather keys during one drain, and each is set back to null
         * once it has been sent.
         */
        Request currAddRequest, currRemRequest;

        volatile boolean removed;

        Host(String hostId) {
            this.hostId = hostId;
        }

        void onHostKeyUpdate(Set<KeySpec> specs, boolean targetAdd) {
            // just enqueue the update
            for (KeySpec keySpec : specs) {
                updates.add(new Update(keySpec, targetAdd));
            }
            scheduleHostUpdate("");
        }

        /**
         * Puts the key into the open batch for its target direction, opening one if needed, and
         * sends any batch that has reached maxRequestSize.
         */
        Request addKeyToCurrRequest(Key key) {
            Request result = null;
            if (key.targetAdd) {
                if (currAddRequest == null) {
                    currAddRequest = requestExecutor.buildAddRequest(hostId, null);
                }
                currAddRequest.add(key.keySpec);
                result = currAddRequest;
            } else {
                if (currRemRequest == null) {
                    currRemRequest = requestExecutor.buildRemoveRequest(hostId, null);
                }
                currRemRequest.add(key.keySpec);
                result = currRemRequest;
            }
            scheduleCurrRequests(maxRequestSize);
            return result;
        }

        /**
         * Sends each open batch holding at least minNumberOfKeys keys and clears its slot. Passing
         * 1 flushes every non-empty batch.
         */
        void scheduleCurrRequests(int minNumberOfKeys) {
            if (currAddRequest != null && currAddRequest.size() >= minNumberOfKeys) {
                currAddRequest.scheduleExecution();
                currAddRequest = null;
            }
            if (currRemRequest != null && currRemRequest.size() >= minNumberOfKeys) {
                currRemRequest.scheduleExecution();
                currRemRequest = null;
            }
        }

        void scheduleHostUpdate(String reason) {
            LOG.debug(hostId + ".scheduleUpdate(" + reason + ")");
            scheduleHostUpdate(hostId, syncDelayMillis, this::onProcessUpdates);
        }

        /**
         * The scheduler only hands the command to the host's SerialExecutor. As a result, update
         * passes, retry passes and completion handling for one host never overlap.
         */
        void scheduleHostUpdate(String hostId, long delayMillis, Runnable command) {
            scheduler.scheduleHostUpdate(hostId, () -> hostExecutor.execute(command), delayMillis, TimeUnit.MILLISECONDS);
        }

        //
        // onProcess*
        // These methods run in the SerialExecutor for this Host, no need to synchronize
        //

        void onProcessUpdates() {
            if (removed) {
                return;
            }

            Update update = null;
            while ((update = updates.poll()) != null) {
                final boolean originalRequest = update.isOriginalRequest();
                final KeySpec keySpec = update.keySpec;
                Key key = keys.get(keySpec); // locate existing key
                // A caller update either creates the Key or changes its target, which bumps its
                // version. An internal re-check applies only to a Key that still exists.
                if (originalRequest) {
                    if (key == null) {
                        key = new Key(keySpec, update.targetAdd);
                        keys.put(keySpec, key);
                    } else {
                        key.onTargetUpdate(update.targetAdd);
                    }
                } else {
                    if (key == null) {
                        LOG.error(hostId + "/" + keySpec, new IllegalStateException("should not happen"));
                        continue;
                    }
                }

                // A key already in flight is not added twice. If its target changed, the version
                // bump is noticed when that request completes, and a re-check is queued then.
                if (key.isAttachedToRequest()) {
                    LOG.debug(hostId + "/" + keySpec + " IGNORE (already participates in some request)");
                    continue;
                }

                if (key.isTargetFulfilled()) {
                    LOG.debug(hostId + "/" + keySpec + " IGNORE (already " + (key.targetAdd ? "added" : "removed") + ")");
                    continue;
                }

                // Internal re-checks for a key in the retry list are ignored until onProcessRetry
                // releases it. A caller update is sent at once.
                if (keysForRetry.containsKey(keySpec)) {
                    if (!originalRequest) {
                        LOG.debug(hostId + "/" + keySpec + " IGNORE (scheduled for retry)");
                        continue;
                    }
                }
                final Request request = addKeyToCurrRequest(key);
                LOG.debug("added " + hostId + "/" + keySpec + " to " + request);
                key.onAttachedToRequest();
            }
            // Sends the partial batches that remain after the drain.
            scheduleCurrRequests(1);
            dump();
        }

        /**
         * The Result flags are gathered over all keys, so one completion schedules at most one
         * re-check pass and at most one retry pass.
         */
        void onRequestCompleted(long completionTime, boolean targetAdd, OpResult[] results) {
            hostExecutor.execute(() -> {
                if (removed) {
                    return;
                }

                final Result res = new Result();
                for (OpResult result : results) {
                    onRequestCompletedInternal(result.key, result.success, completionTime, targetAdd, res);
                }

                if (res.needsUpdate) {
                    scheduleHostUpdate("spare");
                }
                if (res.needsRetry) {
                    scheduleRetry();
                }
                dump();
            });
        }

        class Result {
            boolean needsRetry;
            boolean needsUpdate;
        }

        /**
         * Example: a key joins an add request at version 0 and then gets a remove update while in
         * flight, so its version becomes 1. The add succeeds, setting addedOk true and removedOk
         * false. The versions differ, so a re-check is queued, and that pass finds the key
         * detached, with its remove target not yet met, and puts it into a remove batch. When the
         * versions are equal, a success drops the Key and a failure parks it for retry.
         */
        void onRequestCompletedInternal(KeySpec keySpec, boolean success, long completionTime, boolean targetAdd, Result result) {
            final Key key = keys.get(keySpec);
            if (key == null || !key.isAttachedToRequest()) {
                LOG.error(hostId + "/" + keySpec, new IllegalStateException("should not happen (" + key + ")"));
                return;
            }

            if (success) {
                key.cacheSuccessResult(targetAdd);
            }

            if (key.version == key.versionInRequest) {

                if (success) { // cleanup

                    keys.remove(keySpec);
                    LOG.debug("onRequestCompleted: CLEANUP: " + hostId + "/" + keySpec);

                } else { // retry

                    LOG.debug("onRequestCompleted: RETRY ENQUEUE: " + hostId + "/" + keySpec);

                    // The completion time lets onProcessRetry decide when this key is due.
                    keysForRetry.put(keySpec, completionTime);
                    result.needsRetry = true;

                    key.attempts++;
                }

            } else { // additional requests arrived for the key

                LOG.debug("onRequestCompleted: additional requests arrived for: " + hostId + "/" + keySpec + "; schedule spare updates");

                updates.add(new Update(keySpec, null));
                result.needsUpdate = true;
            }

            key.onDetachedFromRequest();
        }

        /**
         * Walks the retry list in insertion order and releases each key whose completion time plus
         * hostRetryUpdateMillis minus 100 ms has passed, as a re-check update. It stops at the
         * first key not yet due and leaves the rest for a later pass. Example: with 5000 ms, a key
         * that failed at t=1000 is due from t=5900, so the pass scheduled 5000 ms after that
         * completion finds it due even if it fires slightly early.
         */
        void onProcessRetry() {
            if (removed) {
                return;
            }

            LOG.debug(hostId + ".processRetry");
            if (keysForRetry.isEmpty()) {
                return;
            }
            long time = System.currentTimeMillis();
            long minWaitTime = hostRetryUpdateMillis - 100;
            long retryTime = 0;
            long retriedCount = 0;
            for (Iterator<Map.Entry<KeySpec, Long>> i = keysForRetry.entrySet().iterator(); i.hasNext();) {
                final Entry<KeySpec, Long> entry = i.next();
                final KeySpec keySpec = entry.getKey();
                final long completionTime = entry.getValue();

                final Key key = keys.get(keySpec);
                if (key == null) {
                    LOG.debug("SKIP RETRY " + hostId + "/" + keySpec);
                    i.remove();
                    continue;
                }

                retryTime = completionTime + minWaitTime;
                if (retryTime > time) {
                    break;
                }
                LOG.debug("RETRY " + hostId + "/" + keySpec + " (" + key.attempts + " time)");

                retriedCount++;

                i.remove();
                updates.add(new Update(keySpec, null));
            }

            if (retriedCount > 0) {
                scheduleHostUpdate("retry " + retriedCount + " key(s)");
            }

            dump();
        }

        void scheduleRetry() {
            LOG.debug(hostId + ".scheduleRetry");
            scheduleHostUpdate(hostId, hostRetryUpdateMillis, this::onProcessRetry);
        }

        /**
         * Only sets the flag. Tasks still queued see it and return without touching key state.
         */
        void onHostRemoved() {
            removed = true;
        }

        /**
         * version counts target changes. versionInRequest is the version at the moment the key
         * joined a request, and it is null while the key is not in flight.
         */
        private class Key {

            final KeySpec keySpec;

            boolean targetAdd; // target ("expected state")
            boolean addedOk = false;
            boolean removedOk = false;
            int attempts = 0;
            int version;
            Integer versionInRequest;

            Key(KeySpec keySpec, boolean targetAdd) {
                this.keySpec = keySpec;
                this.targetAdd = targetAdd;
            }

            // called on Host.onRequestCompleted when operation is OK
            void cacheSuccessResult(boolean targetAdd) {
                // A success in one direction clears the flag for the other, so at most one of
                // addedOk and removedOk is true.
                addedOk = targetAdd;
                removedOk = !targetAdd;
            }

            void onAttachedToRequest() {
                versionInRequest = version;
            }

            void onDetachedFromRequest() {
                versionInRequest = null;
            }

            boolean isAttachedToRequest() {
                return versionInRequest != null;
            }

            boolean isTargetFulfilled() {
                return (targetAdd && addedOk) || (!targetAdd && removedOk);
            }

            void onTargetUpdate(Boolean targetAdd) {
                this.targetAdd = targetAdd;
                version++;
            }

        }

        /**
         * Writes every tracked key with its target and confirmed state to the trace log.
         */
        void dump() {
            HostKeyRuntime.TRACE_LOG.trace("------------------------------------------------------------------");
            final StringBuilder sb = new StringBuilder();
            sb.append(hostId + " has " + keys.size() + " key(s)");
            if (!keys.isEmpty()) {
                sb.append(":\n");
                int k = 0;
                for (Key key : keys.values()) {
                    sb.append(k + ". " + hostId + "/" + key.keySpec + "; target=" + (key.targetAdd ? "add" : "remove") + "; " + "addedOk=" + key.addedOk + "; removedOk=" + key.removedOk + "\n");
                    k++;
                }
            }
            HostKeyRuntime.TRACE_LOG.trace(sb.toString());
            HostKeyRuntime.TRACE_LOG.trace("------------------------------------------------------------------");
        }
    }

}
