/* Stand-in for the replication (HBR) server's generated API: ReplicationGroup, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ReplicationGroup extends ManagedObject {
   GroupInstanceDataEx getInstanceDataEx(String instanceId);
   ManagedObjectReference remove(boolean keepData);
   ManagedObjectReference[] getVms();
   String getId();
   ReplicationConfig getRepConfig();
   ManagedObjectReference updateRepConfigV2(ReplicationConfig newConfig);
   ManagedObjectReference getActiveImage();
   ManagedObjectReference revertImage(ManagedObjectReference ref, Object arg1);
   ManagedObjectReference createTestBubbleImage(String instanceId, boolean snapshotPITImages, IdentSpec[] locations, boolean disableNics, boolean keepOnlyReplicatedDisks, boolean arg5);
   ManagedObjectReference createFailoverImage(String instanceId, boolean snapshotPITImages, IdentSpec[] locations, boolean disableNics, boolean keepOnlyReplicatedDisks, DormantRepSpec dormantSpec);
   ManagedObjectReference commitToImage(ManagedObjectReference ref, boolean consolidateDisks);
}
