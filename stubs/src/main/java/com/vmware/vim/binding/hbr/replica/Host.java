/* Stand-in for the replication (HBR) server's generated API: Host, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Host extends ManagedObject {
   String getId();
   ManagedObjectReference remove();
}
