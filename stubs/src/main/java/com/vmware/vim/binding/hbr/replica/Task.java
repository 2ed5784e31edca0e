/* Stand-in for the replication (HBR) server's generated API: Task, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Task extends ManagedObject {
   TaskInfo getInfo();
   void getInfo(Future<TaskInfo> f);
}
