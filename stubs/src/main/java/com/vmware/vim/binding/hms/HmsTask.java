/* Stand-in for the replication server's generated API (hms): HmsTask, written from its uses in this project. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.OutOfBounds;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("HmsTask")
public interface HmsTask extends Task {
   TaskInfo getInfo();
   CustomFieldsManager.Value[] getValue();
   void UpdateProgress(int progress, Future<Void> f);
   void setState(TaskInfo.State state, Object result, Exception error, Future<Void> f);
   void getInfo(Future<TaskInfo> fTask);
   void cancel() throws InvalidState;
   void UpdateProgress(int percentDone) throws InvalidState, OutOfBounds;
   void setState(TaskInfo.State state, Object result, Exception fault) throws InvalidState;
   void UpdateDescription(LocalizableMessage description);
   CustomFieldsManager.FieldDef[] getAvailableField();
   void setCustomValue(String key, String value);
   TaskInfo getInfoInternal();
   ManagedObjectReference getVcTask();
   void UpdateDescription(LocalizableMessage desc, Future<Void> f);
   void cancel(Future<Void> f);
   void getAvailableField(Future<CustomFieldsManager.FieldDef[]> f);
   void getValue(Future<CustomFieldsManager.Value[]> f);
   void setCustomValue(String key, String value, Future<Void> f);
}
