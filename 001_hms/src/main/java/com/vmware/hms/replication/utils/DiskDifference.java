/*
 * Records which of three Disk properties differ between two disks: device key, virtual disk type
 * and destination datastore path. The nested Calculator compares the two disks and sets the
 * private flags directly, which is allowed because it is a nested class. Flags start false, so a
 * new DiskDifference made outside the Calculator reports no change.
 */
package com.vmware.hms.replication.utils;

import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.DatastorePath;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Defines difference between two disks.
 * Two disks are different if any of declared fields has value changed.
 *
 */
public class DiskDifference implements OneTypeDifference<Disk> {

    /**
     * {@link DiskDifference} calculator.
     *
     */
    public static class Calculator implements OneTypeDifference.Calculator<Disk> {

        /**
         * Calculates difference between two Disk objects.
         */
        @Override
        public DiskDifference calculateDifference(Disk t1, Disk t2) {
            DiskDifference diff = new DiskDifference();
            // Uses != on the device keys as declared on Disk.
            diff.isDeviceKeyChanged = t1.deviceKey != t2.deviceKey;
            diff.isVirtualDiskTypeChanged = !StringUtil.equalStrings(t1.virtualDiskType, t2.virtualDiskType);
            // Both disks must have a destination, because isEqualDataStorePath dereferences both
            // arguments.
            diff.isDestinationChanged = !isEqualDataStorePath(t1.getDestination(), t2.getDestination());
            return diff;
        }

        /**
         * Checks if two {@link DatastorePath} objects are equal.
         * @param d1 path one.
         * @param d2 path two.
         * @return true if two DatastorePath objects are equal, otherwise false.
         */
        public static boolean isEqualDataStorePath(DatastorePath d1, DatastorePath d2) {
            // Paths are equal only when file name, path and datastore all match. Two null
            // datastores count as equal, and a null datastore on one side only never matches,
            // because isMorToSameObject returns false when one side is null.
            boolean res = false;
            if (StringUtil.equalStrings(d1.fileName, d2.fileName) && StringUtil.equalStrings(d1.path, d2.path)) {
                ManagedObjectReference ds1 = d1.datastore;
                ManagedObjectReference ds2 = d2.datastore;
                if (ds1 == null) {
                    if (ds2 == null) {
                        res = true;
                    }
                } else {
                    res = isMorToSameObject(ds1, ds2);
                }
            }

            return res;
        }

        /**
         * Checks if two {@link ManagedObjectReference} objects refer to same MO.
         * @param mor1 MOR 1.
         * @param mor2 MOR 2.
         * @return true if two MORs objects refer to same MO, otherwise false.
         */
        public static boolean isMorToSameObject(ManagedObjectReference mor1, ManagedObjectReference mor2) {
            // References are compared by type and value strings, not by identity. Both null gives
            // true, and exactly one null gives false.
            boolean res = false;
            if (mor1 == null && mor2 == null) {
                res = true;
            } else if (mor1 != null && mor2 != null) {
                boolean equalTypes = StringUtil.equalStrings(mor1.getType(), mor2.getType());
                boolean equalValues = StringUtil.equalStrings(mor1.getValue(), mor2.getValue());

                res = equalTypes && equalValues;
            }
            return res;
        }

    }

    private boolean isDestinationChanged = false;
    private boolean isVirtualDiskTypeChanged = false;
    private boolean isDeviceKeyChanged = false;

    public boolean isDestinationChanged() {
        return isDestinationChanged;
    }
    public boolean isVirtualDiskTypeChanged() {
        return isVirtualDiskTypeChanged;
    }
    public boolean isDeviceKeyChanged() {
        return isDeviceKeyChanged;
    }
}
