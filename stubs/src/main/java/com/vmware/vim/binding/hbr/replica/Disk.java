/* Stand-in for the replication (HBR) server's generated API: Disk, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Disk extends ManagedObject {
   IdentSpec getDiskIdent();
   DrmDiskInfo getDrmInfo();
}
