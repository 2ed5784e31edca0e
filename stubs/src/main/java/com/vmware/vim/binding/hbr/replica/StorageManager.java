/* Stand-in for the replication (HBR) server's generated API: StorageManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface StorageManager extends ManagedObject {
   ManagedObjectReference[] getEnabledHostsList();
   ManagedObjectReference enableHost(HostSpec spec);
}
