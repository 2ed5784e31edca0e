/*
 * Holds the string ids used as keys to choose an executor. DefaultExecutorSelector compares an id
 * with its map keys and falls back to its default executor when the id is missing.
 */
package com.vmware.hms.task;

/**
 * Ids used to select which {@link java.util.concurrent.Executor} runs an operation.
 */
public class ExecutorId {
    public static final String SYNC = "sync";
    /**
     * The value here differs from the constant name, so map keys are matched against hms-main, not
     * against DEFAULT.
     */
    public static final String DEFAULT = "hms-main";

    public static final String DIAGNOSTICS = "diagnostics";
    public static final String HBR_MANAGEMENT = "hbr-management";
    public static final String HMS_MANAGEMENT = "hms-management";
    public static final String CONFIGURE = "configure";
    public static final String RECONFIGURE = "reconfigure";
    public static final String MOVE_TO = "move-to";
    public static final String PAUSE_RESUME = "pause-resume";
    public static final String FULL_SYNC = "full-sync";
    public static final String UNCONFIGURE = "unconfigure";
    /**
     * This value also differs from its constant name: the selector matches
     * switch-replication-port.
     */
    public static final String SWITCH_PORT = "switch-replication-port";
    public static final String CREATE_IMAGE = "create-image";
    public static final String COMMIT_IMAGE = "commit-image";
    public static final String REVERT_IMAGE = "revert-image";
    public static final String RECOVER = "recover";
    public static final String PLANNED_FAILOVER = "planned-failover";
    public static final String TEST_FAILOVER = "test-failover";
    /**
     * The SECONDARY_ constants use the remote- prefix in their values, like REMOTE_ACTION, which
     * keeps them distinct from the local ids for the same operations.
     */
    public static final String SECONDARY_CONFIGURE = "remote-configure";
    public static final String SECONDARY_RECONFIGURE = "remote-reconfigure";
    public static final String SECONDARY_MOVE_TO = "remote-move-to";
    public static final String SECONDARY_UNCONFIGURE = "remote-unconfigure";
    public static final String SECONDARY_REVERSE = "remote-reverse";
    public static final String SDRS_MOVE_COLLECTION = "sdrs-move-collection";
    public static final String SET_NETWORK_MAPPINGS = "set-network-mappings";
    public static final String REMOTE_ACTION = "remote-action";
}
