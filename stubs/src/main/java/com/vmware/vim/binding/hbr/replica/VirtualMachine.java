/* Stand-in for the replication (HBR) server's generated API: VirtualMachine, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface VirtualMachine extends ManagedObject {
   DrmDiskInfo getDrmInfo();
   ManagedObjectReference[] getDisks();
   ManagedObjectReference removeDisk(ManagedObjectReference arg0);
   ManagedObjectReference move(IdentSpec[] arg0, boolean arg1);
   ManagedObjectReference getMoveTask();
   ManagedObjectReference[] getRecentTasks();
   IdentSpec getVirtualMachineIdent();
   ManagedObjectReference getDisk(String arg0);
   ManagedObjectReference addDisk(DiskSpec diskSpec);
   ManagedObjectReference unconfigureDisk(ManagedObjectReference disk);
}
