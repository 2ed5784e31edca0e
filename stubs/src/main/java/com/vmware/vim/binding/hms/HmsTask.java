/* Stand-in for the replication server's generated API (hms): HmsTask, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("HmsTask")
public interface HmsTask extends Task {
   TaskInfo getInfo();
   CustomFieldsManager.Value[] getValue();
   void UpdateProgress(int progress, Future<Void> f);
   void setState(TaskInfo.State state, Object result, Exception error, Future<Void> f);
   void getInfo(Future<TaskInfo> fTask);
}
