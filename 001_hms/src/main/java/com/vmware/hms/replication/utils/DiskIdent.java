/*
 * Identifies a disk by its UUID together with its device key, so a disk from a VirtualDisk, a
 * DiskEntity, an IdSpecDisk or a VirtualDiskInfo can be compared or used as a hash key. Two
 * instances are equal only when both fields match.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;

import java.util.Objects;

/**
 * Class represents Disk by its uuid and deviceKey.
 */
public class DiskIdent {

    private final String uuid;
    private final Integer deviceKey;

    public DiskIdent(VirtualDisk virtualDisk) {
        // The UUID is read from the disk's backing through ConfigHelper.DiskUtils, and the device
        // key from the device itself.
        uuid = ConfigHelper.DiskUtils.getDiskUUID(virtualDisk.getBacking());
        deviceKey = virtualDisk.getKey();
    }

    public DiskIdent(DiskEntity diskEntity) {
        uuid = diskEntity.getDiskUUID();
        deviceKey = diskEntity.getDeviceKey();
    }

    public DiskIdent(Group.IdSpec.IdSpecDisk diskIdSpec) {
        uuid = diskIdSpec.getSourceDiskUUID();
        deviceKey = diskIdSpec.getKey();
    }

    public DiskIdent(ConfigHelper.DiskUtils.VirtualDiskInfo diskInfo) {
        uuid = diskInfo.getUuid();
        deviceKey = diskInfo.getKey();
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getDeviceKey() {
        return deviceKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DiskIdent)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        DiskIdent other = (DiskIdent) obj;
        // deviceKey must be non-null because equals is called on it; uuid may be null here since
        // Objects.equals handles it.
        if (!deviceKey.equals(other.deviceKey) || !Objects.equals(uuid, other.uuid)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null for hashing. Using both keeps hashCode consistent with
        // equals; for example, the same UUID with keys 2000 and 2001 hashes differently.
        return uuid.hashCode() + 37 * deviceKey.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("(disk uuid:").append(uuid).append(", device key:").append(deviceKey).append(")").toString();
    }
}
