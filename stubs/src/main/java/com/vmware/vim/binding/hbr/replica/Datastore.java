/* Stand-in for the replication (HBR) server's generated API: Datastore, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Datastore extends ManagedObject {
   void getLastError(Future<Exception> arg0);
}
