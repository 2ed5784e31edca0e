/* Stand-in for the replication (HBR) server's generated API: Task, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Task extends ManagedObject {
   TaskInfo getInfo();
}
