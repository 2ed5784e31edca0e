/*
 * Holds seven integer settings for sync operations, fixed at construction. The class defines no
 * units and does no validation, so zero or negative values are kept as given.
 * ProgressProviderFactory passes primaryIdleStateTolerationPeriod to every replication-state
 * query.
 */
package com.vmware.hms.replication.sync;

public class SyncOpConfig {

    /**
     * The fields are non-final, but with no setters they cannot change after construction.
     */
    private int progressCheckInterval;
    private int primaryIdleStateTolerationPeriod;
    private int secondaryPassiveStateTolerationPeriod;
    private int replicationErrorTolerationPeriod;
    private int groupLockTimeout;
    private int maxRequestInstanceRetryCount;
    private int connectionErrorTolerationPeriod;

    /**
     * All seven parameters are ints in field order, so swapping two arguments still compiles and
     * silently misassigns them.
     */
    public SyncOpConfig(int progressCheckInterval, int primaryIdleStateTolerationPeriod,
            int secondaryPassiveStateTolerationPeriod, int replicationErrorTolerationPeriod, int groupLockTimeout,
            int maxRequestInstanceRetryCount, int connectionErrorTolerationPeriod) {
        this.progressCheckInterval = progressCheckInterval;
        this.primaryIdleStateTolerationPeriod = primaryIdleStateTolerationPeriod;
        this.secondaryPassiveStateTolerationPeriod = secondaryPassiveStateTolerationPeriod;
        this.replicationErrorTolerationPeriod = replicationErrorTolerationPeriod;
        this.groupLockTimeout = groupLockTimeout;
        this.maxRequestInstanceRetryCount = maxRequestInstanceRetryCount;
        this.connectionErrorTolerationPeriod = connectionErrorTolerationPeriod;
    }

    public int getProgressCheckInterval() {
        return progressCheckInterval;
    }

    public int getPrimaryIdleStateTolerationPeriod() {
        return primaryIdleStateTolerationPeriod;
    }

    public int getSecondaryPassiveStateTolerationPeriod() {
        return secondaryPassiveStateTolerationPeriod;
    }

    public int getReplicationErrorTolerationPeriod() {
        return replicationErrorTolerationPeriod;
    }

    public int getGroupLockTimeout() {
        return groupLockTimeout;
    }

    public int getMaxRequestInstanceRetryCount() {
        return maxRequestInstanceRetryCount;
    }

    public int getConnectionErrorTolerationPeriod() {
        return connectionErrorTolerationPeriod;
    }
}
