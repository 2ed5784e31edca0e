/* Stand-in for the replication (HBR) server's generated API: GroupImage, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface GroupImage extends ManagedObject {
   String getTimestamp();
   boolean isTestBubble();
   boolean isSnapshotPITImages();
   String getInstanceId();
   VirtualMachineImage[] getVirtualMachines();
}
