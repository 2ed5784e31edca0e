/*
 * Refreshes one secondary group's latest instance as a Runnable. run wraps the stored moid in a
 * ReplicationGroup MoRef and passes it, with the stored UUID, to updateLatestInstance on the
 * group, then logs the outcome.
 */
package com.vmware.hms.replication;

import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hbr.replica.ReplicationGroup;

import java.util.UUID;

class SecondaryGroupImpl$1 implements Runnable {
    final SecondaryGroupImpl group;
    private final UUID hbrSrvUuid;
    private final String hbrSrvGroupMoid;

    SecondaryGroupImpl$1(SecondaryGroupImpl group, UUID hbrSrvUuid, String hbrSrvGroupMoid) {
        this.group = group;
        this.hbrSrvUuid = hbrSrvUuid;
        this.hbrSrvGroupMoid = hbrSrvGroupMoid;
    }

    @Override
    public void run() {
        try {
            group.updateLatestInstance(hbrSrvUuid, new MoRef(ReplicationGroup.class, hbrSrvGroupMoid));
            SecondaryGroupImpl.log.info("Latest instances for group "
                    + group._getRef().getValue() + " updated successfully.");
        } catch (Exception e) {
            // Any exception is logged with the group's reference value and then swallowed, so the
            // thread executing run never sees it.
            SecondaryGroupImpl.log.error("Exception while updating latest instance for group "
                    + group._getRef().getValue(), e);
        }
    }
}
