/*
 * Compares a requested Disk against its stored DiskEntity on seven properties and records one flag
 * per property. The singleton Calculator reads both sides and normalises the stored destination
 * path through DatastoreHelper, using the folder links map and server view. It also takes the
 * disk's datastore cluster from DatastoreRecommender and fills in the flags. containsDifference
 * reports whether any flag is set.
 */
package com.vmware.hms.replication.utils;

import com.vmware.hms.db.entities.DiskEntity;
import com.vmware.hms.util.DatastoreHelper;
import com.vmware.hms.util.DatastoreRecommender;
import com.vmware.jvsl.sessions.net.VcServerView;
import com.vmware.jvsl.util.StringUtil;
import com.vmware.vim.binding.hms.Disk;
import com.vmware.vim.binding.hms.Group;

import java.util.Map;

/**
 * Defines difference between {@link Disk} and {@link DiskEntity}.
 */
public class DiskToDiskEntityDifference {

    public static class Calculator {
        /**
         * Holder idiom: the JVM creates the shared Calculator once, on the first getInstance call,
         * and class initialisation makes that creation thread-safe. The Calculator keeps no state,
         * so sharing it across callers is fine.
         */
        private static class InstanceHolder {
            private static final Calculator instance = new Calculator();
        }

        public static Calculator getInstance() {
            return InstanceHolder.instance;
        }

        private Calculator() { }

        public DiskToDiskEntityDifference calculateDifference(Disk disk, DiskEntity diskEntity,
                Map<String, String> folderLinksMap,
                VcServerView vcServerView) {

            // The stored flag must be non-null because equals is called on it. A null on the disk
            // side therefore counts as a change.
            Boolean o1 = diskEntity.isOfflineCopy();
            Boolean o2 = disk.useOfflineCopy;

            int k1 = diskEntity.getDeviceKey();
            int k2 = disk.getDeviceKey();

            String t1 = diskEntity.getDestinationDiskType();
            String t2 = disk.getVirtualDiskType();

            String m1 = diskEntity.getDestinationDatastoreMoid();
            // The disk must have a destination with a datastore, or these lines throw a
            // NullPointerException.
            String m2 = disk.getDestination().getDatastore().getValue();

            String f1 = diskEntity.getDestinationDiskFileName();
            String f2 = disk.getDestination().getFileName();

            // Only the stored path is rewritten before comparison; the disk's path is used as
            // given.
            String p1 = DatastoreHelper.replaceRootDirFriendlyNameInPath(diskEntity.getDestinationDatastoreMoid(),
                    diskEntity.getDestinationPath(), folderLinksMap, vcServerView);
            String p2 = disk.getDestination().getPath();

            String c1 = diskEntity.getDestinationDsClusterMoId();
            String c2 = DatastoreRecommender.getDsCluster(disk.getDestination());

            DiskToDiskEntityDifference d = new DiskToDiskEntityDifference();

            // For example, a stored value of true against a requested false sets this flag.
            d.isOfflineCopyChanged = !o1.equals(o2);
            d.isDiskKeyChanged = k1 != k2;
            // A disk type missing from the disk is not treated as a change
            d.isDiskTypeChanged = t2 != null && !StringUtil.equalStrings(t1, t2);

            d.isDestinationDatastoreMoIdChanged = !StringUtil.equalStrings(m1, m2);
            d.isDestinationFileNameChanged = !StringUtil.equalStrings(f1, f2);
            d.isDestinationPathChanged = !StringUtil.equalStrings(p1, p2);
            // A dsCluster missing from the disk destination (c2 == null) is not treated as a change
            d.isDestinationDsClusterChanged = c2 != null && !StringUtil.equalStrings(c1, c2);

            return d;
        }
    }

    private boolean isOfflineCopyChanged;
    private boolean isDiskKeyChanged;
    private boolean isDiskTypeChanged;
    private boolean isDestinationDatastoreMoIdChanged;
    private boolean isDestinationFileNameChanged;
    private boolean isDestinationPathChanged;
    private boolean isDestinationDsClusterChanged;

    public boolean isOfflineCopyChanged() {
        return isOfflineCopyChanged;
    }
    public boolean isDiskKeyChanged() {
        return isDiskKeyChanged;
    }
    public boolean isDiskTypeChanged() {
        return isDiskTypeChanged;
    }
    public boolean isDestinationDatastoreMoIdChanged() {
        return isDestinationDatastoreMoIdChanged;
    }
    public boolean isDestinationFileNameChanged() {
        return isDestinationFileNameChanged;
    }
    public boolean isDestinationPathChanged() {
        return isDestinationPathChanged;
    }
    public boolean isDestinationDsClusterChanged() {
        return isDestinationDsClusterChanged;
    }

    /**
     * True if any one of the seven flags is set.
     */
    public boolean containsDifference() {
      if (isOfflineCopyChanged || isDiskKeyChanged || isDiskTypeChanged
              || isDestinationDatastoreMoIdChanged || isDestinationFileNameChanged
              || isDestinationPathChanged || isDestinationDsClusterChanged) {
          return true;
      }
      return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The prefix is Group.Spec's class name followed by this object's hashCode, and the seven
        // flags follow.
        sb.append(Group.Spec.class.getName()); sb.append("@"); sb.append(hashCode());
        sb.append(" | ");
        sb.append(new StringBuilder("OfflineCopyChanged=").append(isOfflineCopyChanged).toString());
        sb.append(new StringBuilder(", DiskKeyChanged=").append(isDiskKeyChanged).toString());
        sb.append(new StringBuilder(", DiskTypeChanged=").append(isDiskTypeChanged).toString());
        sb.append(new StringBuilder(", DestinationFileNameChanged=").append(isDestinationFileNameChanged).toString());
        sb.append(new StringBuilder(", DestinationPathChanged=").append(isDestinationPathChanged).toString());
        sb.append(new StringBuilder(", DestinationDatastoreMoIdChanged=").append(isDestinationDatastoreMoIdChanged).toString());
        sb.append(new StringBuilder(", DestinationDatastoreDsClusterChanged=").append(isDestinationDsClusterChanged).toString());
        return sb.toString();
    }

}
