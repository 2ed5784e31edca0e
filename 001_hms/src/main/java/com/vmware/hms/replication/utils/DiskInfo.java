/*
 * Describes a disk by its UUID, its current device key and an optional earlier device key. Unlike
 * DiskIdent, equality and hashing use only the UUID, so records with the same UUID but different
 * keys are equal. The device keys can be changed after construction without affecting hashCode.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

import java.util.Objects;

/**
 * Class represents Disk by its uuid and deviceKey.
 */
public class DiskInfo {

    /*
     * disk uuid alone defines equality
     */
    private final String uuid;
    private int deviceKey;
    private Integer oldDeviceKey;

    public DiskInfo(String uuid, int deviceKey) {
        // A null oldDeviceKey means there is no earlier key, and toString then leaves that part
        // out.
        this(uuid, deviceKey, null);
    }

    public DiskInfo(String uuid, int deviceKey, Integer oldDeviceKey) {
        this.uuid = uuid;
        this.deviceKey = deviceKey;
        this.oldDeviceKey = oldDeviceKey;
    }

    public DiskInfo(VirtualDisk virtualDisk) {
        this(ConfigHelper.DiskUtils.getDiskUUID(virtualDisk.getBacking()), virtualDisk.getKey());
    }

    public DiskInfo(DiskEntity diskEntity) {
        this(diskEntity.getDiskUUID(), diskEntity.getDeviceKey());
    }

    public DiskInfo(Group.IdSpec.IdSpecDisk diskIdSpec) {
        this(diskIdSpec.getSourceDiskUUID(), diskIdSpec.getKey());
    }

    public String getUuid() {
        return uuid;
    }

    public void setDeviceKey(int deviceKey) {
        this.deviceKey = deviceKey;
    }

    public int getDeviceKey() {
        return deviceKey;
    }

    public void setOldDeviceKey(Integer oldDeviceKey) {
        this.oldDeviceKey = oldDeviceKey;
    }

    public Integer getOldDeviceKey() {
        return oldDeviceKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DiskInfo)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        DiskInfo other = (DiskInfo) obj;
        // The device keys are ignored here, so setting either key never changes equality.
        return Objects.equals(uuid, other.uuid);
    }

    @Override
    public int hashCode() {
        // uuid must be non-null for hashing, although equals accepts a null uuid.
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        // For example, this gives "(disk uuid:u1, device key:2001, oldDeviceKey: 2000)", or ends
        // after the device key when oldDeviceKey is null.
        return new StringBuilder("(disk uuid:")
        .append(uuid)
        .append(", device key:")
        .append(deviceKey)
        .append(oldDeviceKey != null ? new StringBuilder(", oldDeviceKey: ").append(oldDeviceKey).toString() : "")
        .append(")").toString();
    }
}
