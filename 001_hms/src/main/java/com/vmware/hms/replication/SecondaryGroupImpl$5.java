/*
 * Holds lookup tables that map enum constants to fixed case numbers starting at 1, for switches in
 * SecondaryGroupImpl. This keeps each case bound to its constant even if an enum's ordinal order
 * differs at runtime. Each table is sized from values().length and filled in a single static
 * block.
 */
package com.vmware.hms.replication;

import com.vmware.hms.util.IdGenerator;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vim.TaskInfo;

/**
 * Enum ordinal lookup tables for switches in SecondaryGroupImpl.
 */
class SecondaryGroupImpl$5 {
    /**
     * Only GROUP is mapped, to 1; every other ManagedObjectIdType ordinal stays 0 and so matches
     * no case.
     */
    static final int[] $SwitchMap$com$vmware$hms$util$IdGenerator$ManagedObjectIdType;
    static final int[] $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState;
    /**
     * Slots never assigned keep the value 0, which no case uses. For example, a state other than
     * success or error reads 0 here and falls to the switch's default branch.
     */
    static final int[] $SwitchMap$com$vmware$vim$binding$vim$TaskInfo$State = new int[TaskInfo.State.values().length];

    // Missing enum constants at runtime are skipped
    static {
        try {
            $SwitchMap$com$vmware$vim$binding$vim$TaskInfo$State[TaskInfo.State.success.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$vim$TaskInfo$State[TaskInfo.State.error.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Seven replication states get case numbers 1 to 7 in assignment order. For example,
        // fullsync reads 2 whatever its ordinal is, and diskresize reads 7.
        $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState = new int[Group.CommonInfo.ReplicationState.values().length];
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.lwd.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.fullsync.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.prune.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.passive.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.opened.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.unknown.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$vmware$vim$binding$hms$Group$CommonInfo$ReplicationState[Group.CommonInfo.ReplicationState.diskresize.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // This table is allocated last, so a switch on ManagedObjectIdType depends on the whole
        // static block having completed.
        $SwitchMap$com$vmware$hms$util$IdGenerator$ManagedObjectIdType = new int[IdGenerator.ManagedObjectIdType.values().length];
        try {
            $SwitchMap$com$vmware$hms$util$IdGenerator$ManagedObjectIdType[IdGenerator.ManagedObjectIdType.GROUP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}
