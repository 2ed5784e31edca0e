/* Stand-in for the replication (HBR) server's generated API: VirtualMachine, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualMachine extends ManagedObject {
   DrmDiskInfo getDrmInfo();
   ManagedObjectReference[] getDisks();
   ManagedObjectReference removeDisk(ManagedObjectReference disk);
   ManagedObjectReference move(IdentSpec[] idents, boolean allowCrossHostMove);
   ManagedObjectReference getMoveTask();
   ManagedObjectReference[] getRecentTasks();
   IdentSpec getVirtualMachineIdent();
   ManagedObjectReference getDisk(String diskId);
   ManagedObjectReference addDisk(DiskSpec diskSpec);
   ManagedObjectReference unconfigureDisk(ManagedObjectReference disk);
}
