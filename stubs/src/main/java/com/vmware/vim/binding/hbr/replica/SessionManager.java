/* Stand-in for the replication (HBR) server's generated API: SessionManager, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface SessionManager extends ManagedObject {
   void readGuestInfoKeys();
}
