/*
 * Holds the parameters of one recovery request for a group: target folder, pool, host, placeholder
 * VM, excluded disks, power and sync options, and the recovery type. Every field is fixed at
 * construction except operationId, which can still be set once later if it started as null. The
 * recovery-type predicates and toString read these fields.
 */
package com.vmware.hms.recovery;

import com.vmware.vim.binding.hms.DiskBacking;
import com.vmware.vim.binding.hms.RecoveryManager.RecoveryType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class RecoverSpec {

    private final String groupMoId;
    private final String groupInstanceId;
    private final ManagedObjectReference folderRef;
    private final ManagedObjectReference poolRef;
    private final ManagedObjectReference hostRef;
    private final ManagedObjectReference placeholderVmRef;
    private final boolean keepPlaceholderDiskFiles;
    private final DiskBacking[] excludedDiskBackings;
    private final boolean sync;
    /**
     * Boxed, but only ever assigned from the constructor's boolean parameter, so getPowerOn never
     * returns null.
     */
    private final Boolean powerOn;
    private final RecoveryType recoveryType;
    private final boolean requireNetworkMappings;

    private String operationId;

    public RecoverSpec(String groupMoId, String groupInstanceId, ManagedObjectReference folderRef,
                       ManagedObjectReference poolRef, ManagedObjectReference hostRef,
                       ManagedObjectReference placeholderVmRef, boolean keepPlaceholderDiskFiles,
                       DiskBacking[] excludedDiskBackings, boolean sync, boolean powerOn,
                       RecoveryType recoveryType, boolean requireNetworkMappings,
                       String operationId) {
        this.groupMoId = groupMoId;
        this.groupInstanceId = groupInstanceId;
        this.folderRef = folderRef;
        this.poolRef = poolRef;
        this.hostRef = hostRef;
        this.placeholderVmRef = placeholderVmRef;
        this.keepPlaceholderDiskFiles = keepPlaceholderDiskFiles;
        this.excludedDiskBackings = excludedDiskBackings;
        this.sync = sync;
        this.powerOn = powerOn;
        this.recoveryType = recoveryType;
        this.requireNetworkMappings = requireNetworkMappings;
        this.operationId = operationId;
    }

    public String getGroupMoId() {
        return groupMoId;
    }

    public String getGroupInstanceId() {
        return groupInstanceId;
    }

    public ManagedObjectReference getFolderRef() {
        return folderRef;
    }

    public ManagedObjectReference getPoolRef() {
        return poolRef;
    }

    public ManagedObjectReference getHostRef() {
        return hostRef;
    }

    public ManagedObjectReference getPlaceholderVmRef() {
        return placeholderVmRef;
    }

    public boolean isKeepPlaceholderDiskFiles() {
        return keepPlaceholderDiskFiles;
    }

    public DiskBacking[] getExcludedDiskBackings() {
        return excludedDiskBackings;
    }

    public boolean isSync() {
        return sync;
    }

    public RecoveryType getRecoveryType() {
        return recoveryType;
    }

    /**
     * Each of these three predicates is true for exactly one RecoveryType constant. When
     * recoveryType is null, all three return false.
     */
    public boolean isDisasterRecovery() {
        if (recoveryType == RecoveryType.disasterRecovery) {
            return true;
        }
        return false;
    }

    public boolean useTestImage() {
        if (recoveryType == RecoveryType.testRecovery) {
            return true;
        }
        return false;
    }

    public boolean isPlannedRecovery() {
        if (recoveryType == RecoveryType.plannedMigration) {
            return true;
        }
        return false;
    }

    public Boolean getPowerOn() {
        return powerOn;
    }

    /**
     * Writes each disk's key followed by 'assigned' or 'detached', depending on whether its disk
     * path is set, with commas between disks and spaces around the list. Example: keys a (path
     * set) and b (no path) give ' a => assigned, b => detached '. Null or empty input writes
     * nothing, so toString shows '{}'.
     */
    private void dumpExcludedDisks(DiskBacking[] excludedDiskBackings, StringBuilder params) {
        if (excludedDiskBackings == null || excludedDiskBackings.length == 0) {
            return;
        }
        boolean firstDisk = true;
        for (DiskBacking diskBacking : excludedDiskBackings) {
            if (firstDisk) {
                firstDisk = false;
            } else {
                params.append(',');
            }
            params.append(' ').append(diskBacking.getKey()).append(" => ")
                  .append(diskBacking.getDiskPath() == null ? "detached" : "assigned");
        }
        params.append(' ');
    }

    public boolean getRequireNetworkMappings() {
        return requireNetworkMappings;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * Succeeds only while operationId is null. Any later call throws IllegalStateException, even
     * with the same value. Setting null leaves it open to a later set.
     */
    public void setOperationId(String operationId) {
        if (this.operationId != null) {
            throw new IllegalStateException("operationId alredy set");
        }
        this.operationId = operationId;
    }

    @Override
    public String toString() {
        // Null references print as empty quotes, for example host=''. A null recoveryType prints
        // nothing after 'recoveryType='. A null groupMoId or operationId prints as 'null', because
        // StringBuilder.append writes that for a null String.
        StringBuilder params = new StringBuilder();
        params.append("group='").append(groupMoId).append("', ");
        params.append("groupInstance='");
        if (groupInstanceId != null) {
            params.append(groupInstanceId);
        }

        params.append("', folder='");
        if (folderRef != null) {
            params.append(folderRef.getValue());
        }

        params.append("', pool='");
        if (poolRef != null) {
            params.append(poolRef.getValue());
        }

        params.append("', host='");
        if (hostRef != null) {
            params.append(hostRef.getValue());
        }

        params.append("', placeholderVm='");
        if (placeholderVmRef != null) {
            params.append(placeholderVmRef.getValue());
        }

        params.append("', excludedDiskBackings={");
        dumpExcludedDisks(excludedDiskBackings, params);
        params.append("}, sync=").append(sync).append(", powerOn=").append(powerOn);
        params.append(", recoveryType=");
        if (recoveryType != null) {
            params.append(recoveryType.toString());
        }
        params.append(", operationId=").append(operationId);
        return params.toString();
    }
}
