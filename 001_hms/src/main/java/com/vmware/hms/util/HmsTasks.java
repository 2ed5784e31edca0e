/*
 * Defines the fixed string identifiers for long-running operations: replication lifecycle and
 * balancing, VM synchronization and recovery, HMS site pairing, HBR server registration and
 * network mapping. The class holds only constants, so nothing is initialized or shared at run
 * time.
 */
package com.vmware.hms.util;

public class HmsTasks {

   /**
    * For each constant, the string value is the identifier, not the field name. Editing a value
    * changes the identifier, while renaming a field does not.
    */
   public static final String CONFIGURE_REPLICATION_TASK_ID     = "ConfigureReplicationTask";
   public static final String UNCONFIGURE_REPLICATION_TASK_ID   = "UnconfigureReplicationTask";
   public static final String UNCONFIGURE_ALL_REPLICATIONS_TASK_ID =
            "UnconfigureAllReplicationsTask";
   public static final String CLEANUP_REPLICATION_FILES_TASK_ID = "CleanupReplicationFilesTask";
   public static final String RECONFIGURE_REPLICATION_TASK_ID   = "ReconfigureReplicationTask";
   public static final String BALANCE_REPLICATIONS_ID           = "BalanceReplicationsTask";
   public static final String HBRSRVUW_LOADBALANCE_ID =            "HbrsrvuwBalanceReplicationsTask";
   /**
    * Unlike its neighbours, this value has no Task suffix and the field name has no _ID suffix.
    */
   public static final String SCALE_OUT_REPLICATIONS  =            "ScaleOutReplications";
   public static final String SYNCHRONIZE_VM_TASK_ID            = "SynchronizeVmTask";
   public static final String PAUSE_REPLICATION_TASK_ID         = "PauseReplicationTask";
   public static final String RESUME_REPLICATION_TASK_ID        = "ResumeReplicationTask";
   public static final String RECOVER_VM_TASK_ID                = "RecoverReplicatedVmTask";
   public static final String MOVETO_VRSERVER_TASK_ID           = "MoveToVrServerTask";

   public static final String PAIR_HMS_TASK_ID                  = "PairHmsTask";
   public static final String REPAIR_HMS_TASK_ID                = "RepairHmsTask";
   public static final String BREAK_PAIRING_TASK_ID             = "BreakPairingTask";

   public static final String REGISTER_HBR_TASK_ID              = "RegisterHbrTask";
   public static final String REPAIR_HBR_TASK_ID                = "RepairHbrTask";
   public static final String UNREGISTER_HBR_TASK_ID            = "UnregisterHbrTask";

   // set network mappings task
   public static final String SET_NETWORK_MAPPINGS = "SetNetworkMappingsTask";
}
