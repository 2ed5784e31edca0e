/*
 * Adds a VmDiskResource to each outgoing replication's snapshot entry for every vCenter disk of
 * its VM, marking the disks the group excludes from replication. It must run after the replication
 * entries exist, and it uses the VM info stored with each outgoing entry.
 */
package com.vmware.hms.phcollector.snapshot;

import com.vmware.hms.phcollector.HmsPhoneHomeDataProvider;
import com.vmware.hms.phcollector.model.ReplicationDirection;
import com.vmware.hms.phcollector.model.resources.ReplicationResource;
import com.vmware.hms.phcollector.model.resources.VmDiskResource;

public class VmDiskResourceFactory {
    private Snapshot snapshot;

    public VmDiskResourceFactory(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void createResources() {
        String hmsServerUuid = snapshot.getLocalHmsServer().getId();

        for (Snapshot.ReplicationEntry rrd : snapshot.getReplicationResources()) {
            ReplicationResource rr = rrd.getReplicationResource();

            // Incoming entries have no vCenter VM info, so they get no disk resources.
            if (rr.getReplicationDirection().equals(ReplicationDirection.INCOMING.getCode())) {
                // we do not have vmInfo for incoming replications
                continue;
            }

            HmsPhoneHomeDataProvider.VirtualMachineInfo vmInfo = rrd.getVmInfo();
            // Excluded disk keys come from the first VM of the group, which is the same VM used
            // when the entry was built.
            int[] excludedDisks = rrd.getInfo().vm[0].excludedDisks;
            for (HmsPhoneHomeDataProvider.VirtualMachineInfo.DiskInfo di : vmInfo.diskInfo) {
                boolean isExcluded = isExcluded(di.key, excludedDisks);

                VmDiskResource vmDiskResource = new VmDiskResource(
                        hmsServerUuid,
                        rr.getId(),
                        di.uuid,
                        di.capacityInBytes,
                        isExcluded
                );

                rrd.addVmDiskResource(vmDiskResource);
            }
        }
    }

    /**
     * A linear scan: a null array excludes nothing, and key 2001 is excluded by {2000, 2001}.
     */
    static boolean isExcluded(int diskKey, int[] excludedDisks) {
        int len = excludedDisks == null ? 0 : excludedDisks.length;
        for (int i = 0; i < len; i++) {
            if (diskKey == excludedDisks[i]) {
                return true;
            }
        }
        return false;
    }
}
