/*
 * Turns batches of key specs for one host into add or remove calls, runs each on the scheduler and
 * passes the outcome back to HostKeySync. A Request gathers keys and freezes them into an array in
 * scheduleExecution. Its process step then stores add-pending state, calls the host gateway
 * asynchronously, stores the per-key results and reports them through sync.onRequestCompleted. Any
 * failure becomes an all-false result for every key. A ManagedObjectNotFound naming this
 * HostSystem also marks the host as gone and starts host removal.
 */
package com.vmware.hms.vmcrypt.hks.impl.core.sync;

import com.vmware.hms.vmcrypt.hks.HostKeyService.KeySpec;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.HostGateway;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.OpResult;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.Repository;
import com.vmware.hms.vmcrypt.hks.impl.core.HostKeyRuntimeBase.Scheduler;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostKeyRequestExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(HostKeyRequestExecutor.class);

    private final Repository repository;
    private final HostGateway hostGateway;
    private final Scheduler scheduler;
    private final HostKeySync sync;

    HostKeyRequestExecutor(Repository repository, HostGateway hostGateway, Scheduler scheduler, HostKeySync sync) {
        this.repository = repository;
        this.hostGateway = hostGateway;
        this.scheduler = scheduler;
        this.sync = sync;
    }

    /**
     * One batched host call for a single host and direction. Keys are added only before
     * scheduleExecution. After that, the keys array is what gets sent, persisted and reported.
     */
    class Request {
        private final String hostId;
        private final boolean isAdd;
        private final String op;
        private final String opId; // optional operation ID

        private final List<KeySpec> _keys = new ArrayList<>(); // collected keys
        private KeySpec[] keys; // when request is being executed this array holds all keys
        int tries = 0;

        private OpResult[] result;
        /**
         * Set only when a failure shows that this host no longer exists, and passed on in the
         * completion report.
         */
        private boolean hostGone = false;
        private long completionTime;

        Request(String hostId, boolean isAdd, String opId) {
            this.hostId = hostId;
            this.isAdd = isAdd;
            this.op = isAdd ? "Add" : "Remove";
            this.opId = opId;
        }

        void add(KeySpec key) {
            _keys.add(key);
        }

        int size() {
            return _keys.size();
        }

        /**
         * Snapshots the gathered keys into the array used by every later step, then queues process
         * with no delay.
         */
        void scheduleExecution() {
            keys = _keys.toArray(new KeySpec[_keys.size()]);
            scheduleImmediately(hostId);
        }

        private void scheduleImmediately(String hostId) {
            schedule(hostId, 0);
        }

        private void schedule(String hostId, long delayMillis) {
            scheduler.scheduleHostUpdate(hostId, this::process, delayMillis, TimeUnit.MILLISECONDS);
        }

        /**
         * Runs on the scheduler. Throwable is caught so that a failure in markPending or a
         * synchronous failure in the gateway call still reports every key as failed. For an add,
         * pending state is stored before the host is contacted, so if that write fails the host is
         * never called.
         */
        private void process() {
            try {
                if (isAdd) {
                    markPending();
                }
                callHost();
            } catch (Throwable t) {
                completionTime = System.currentTimeMillis();
                LOG.error("FAILED", t);
                reportFailure(t);
                return;
            }
        }

        private void markPending() {
            final String msg = this + " persistAddKeysPending " + (tries > 1 ? " (" + tries + ")" : "") + "...";
            try {
                LOG.debug(msg);
                repository.persistAddKeysPending(hostId, keys);
                LOG.debug(msg + "OK");
            } catch (RuntimeException e) {
                LOG.error(msg + "FAILED", e);
                throw e;
            }
        }

        /**
         * Adds go to persistAddKeysResult, while removes are applied through removeKeys with the
         * same result array. Exceptions are logged and rethrown so the caller's failure path runs.
         */
        private void markResults() {
            final String msg = this + " persist" + (isAdd ? "AddKeys" : "RemoveKeys") + "Results" + (tries > 1 ? " (" + tries + ")" : "") + "...";
            try {
                LOG.debug(msg);
                if (isAdd) {
                    repository.persistAddKeysResult(hostId, result);
                } else {
                    repository.removeKeys(hostId, result);
                }
                LOG.debug(msg + "OK");
            } catch (RuntimeException e) {
                LOG.error(msg + "FAILED", e);
                throw e;
            }
        }

        private void callHost() {
            final String msg = this + " " + (isAdd ? "addKeys" : "removeKeys") + (tries > 1 ? " (try#" + tries + ")" : "") + "...";
            LOG.debug(msg);
            final CompletableFuture<OpResult[]> future = isAdd ? hostGateway.addKeys(hostId, keys) : hostGateway.removeKeys(hostId, keys);
            // exceptionally is chained after thenAccept, so an exception thrown by markResults
            // inside the success handler also reaches the failure handler, which reports every key
            // as failed.
            future //
                  .thenAccept(result -> {
                      completionTime = System.currentTimeMillis();
                      LOG.debug(msg + "OK");
                      Request.this.result = result;
                      tries = 0;
                      markResults();
                      reportResults();
                  }) //
                  .exceptionally(t -> {
                      completionTime = System.currentTimeMillis();
                      LOG.error(msg + "FAILED", t);
                      reportFailure(t);
                      return null;
                  });
        }

        /**
         * Unwraps the CompletionException that wraps failures from CompletableFuture stages.
         * ManagedObjectNotFound counts as host loss only when it names this host id with the
         * HostSystem type. Host removal is signalled before the results, so HostKeySync has
         * already dropped its Host entry when the all-false results arrive.
         */
        private void reportFailure(Throwable t) {
            if (t instanceof CompletionException) {
                t = t.getCause();
            }
            if (t instanceof ManagedObjectNotFound) {
                final ManagedObjectNotFound e = (ManagedObjectNotFound) t;
                if (e.getObj() != null && hostId.equals(e.getObj().getValue()) && MoRef.getVmodlTypeName(HostSystem.class).equals(e.getObj().getType())) {
                    LOG.debug("host [" + hostId + "] is gone");
                    hostGone = true;
                }
            }

            if (hostGone) {
                sync.onHostRemoved(hostId);
            }

            // All keys fail together: three keys give three OpResult entries, each with success
            // false.
            result = new OpResult[keys.length];
            final int size = keys.length;
            for (int i = 0; i < size; i++) {
                result[i] = new OpResult(keys[i], false);
            }
            reportResults();
        }

        private void reportResults() {
            sync.onRequestCompleted(completionTime, isAdd, hostId, result, opId, hostGone);
        }

        @Override
        public String toString() {
            // The identity hash tells apart requests for the same host in the logs.
            return op + "Request[" + hostId + "@" + Integer.toHexString(hashCode()) + "]";
        }
    }

    Request buildAddRequest(String hostId, String opId) {
        return new Request(hostId, true, opId);
    }

    Request buildRemoveRequest(String hostId, String opId) {
        return new Request(hostId, false, opId);
    }

    /**
     * Makes up to five attempts back to back with no pause. After the fifth failure the keys stay
     * in the repository and only a warning is logged.
     */
    void onHostRemoved(String hostId) {
        final String msg = "onHostRemoved(" + hostId + ") - remove all host keys...";
        LOG.debug(msg);
        int i = 0;
        while (i < 5) {
            try {
                repository.removeKeysByHostId(hostId);
                LOG.debug(msg + "OK");
                return;
            } catch (Throwable t) {
                LOG.warn(msg + "FAILED", t);
            }
            i++;
        }

        LOG.warn(msg + "FAILED  (give up)");
    }

}
