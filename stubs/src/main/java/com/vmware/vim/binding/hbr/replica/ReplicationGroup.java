/* Stand-in for the replication (HBR) server's generated API: ReplicationGroup, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ReplicationGroup extends ManagedObject {
   GroupInstanceDataEx getInstanceDataEx(String arg0);
   ManagedObjectReference remove(boolean arg0);
   ManagedObjectReference[] getVms();
   String getId();
   ReplicationConfig getRepConfig();
   ManagedObjectReference updateRepConfigV2(ReplicationConfig arg0);
   ManagedObjectReference getActiveImage();
   ManagedObjectReference revertImage(ManagedObjectReference arg0, Object arg1);
   ManagedObjectReference createTestBubbleImage(String arg0, boolean arg1, IdentSpec[] arg2, boolean arg3, boolean arg4, boolean arg5);
   ManagedObjectReference createFailoverImage(String arg0, boolean arg1, IdentSpec[] arg2, boolean arg3, boolean arg4, DormantRepSpec arg5);
   ManagedObjectReference commitToImage(ManagedObjectReference arg0, boolean arg1);
}
