/* Stand-in for the virtualization API binding type TaskInfo: data object (plain bean) */

package com.vmware.vim.binding.vim;

/**
 * The public TaskInfo also carries parent and root task keys, an event chain id and a change tag,
 * which this stub omits.
 */
public class TaskInfo {
   public String key;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference task;
   public com.vmware.vim.binding.vmodl.LocalizableMessage description;
   public String name;
   public String descriptionId;
   public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;
   public String entityName;
   public com.vmware.vim.binding.vim.TaskInfo.State state;
   public boolean cancelled;
   public boolean cancelable;
   /**
    * The error here may be any Exception, where the public TaskInfo holds a MethodFault.
    */
   public Exception error;
   public Object result;
   public Integer progress;
   public com.vmware.vim.binding.vim.TaskReason reason;
   public java.util.Calendar queueTime;
   public java.util.Calendar startTime;
   public java.util.Calendar completeTime;
   public String getKey() { return key; }
   public void setKey(String key) { this.key = key; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getTask() { return task; }
   public void setTask(com.vmware.vim.binding.vmodl.ManagedObjectReference task) { this.task = task; }
   public com.vmware.vim.binding.vmodl.LocalizableMessage getDescription() { return description; }
   public void setDescription(com.vmware.vim.binding.vmodl.LocalizableMessage description) { this.description = description; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public String getDescriptionId() { return descriptionId; }
   public void setDescriptionId(String descriptionId) { this.descriptionId = descriptionId; }
   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() { return entity; }
   public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) { this.entity = entity; }
   public String getEntityName() { return entityName; }
   public void setEntityName(String entityName) { this.entityName = entityName; }
   public com.vmware.vim.binding.vim.TaskInfo.State getState() { return state; }
   public void setState(com.vmware.vim.binding.vim.TaskInfo.State state) { this.state = state; }
   public boolean isCancelled() { return cancelled; }
   public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
   public boolean isCancelable() { return cancelable; }
   public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
   public Exception getError() { return error; }
   public void setError(Exception error) { this.error = error; }
   public Object getResult() { return result; }
   public void setResult(Object result) { this.result = result; }
   public Integer getProgress() { return progress; }
   public void setProgress(Integer progress) { this.progress = progress; }
   public com.vmware.vim.binding.vim.TaskReason getReason() { return reason; }
   public void setReason(com.vmware.vim.binding.vim.TaskReason reason) { this.reason = reason; }
   public java.util.Calendar getQueueTime() { return queueTime; }
   public void setQueueTime(java.util.Calendar queueTime) { this.queueTime = queueTime; }
   public java.util.Calendar getStartTime() { return startTime; }
   public void setStartTime(java.util.Calendar startTime) { this.startTime = startTime; }
   public java.util.Calendar getCompleteTime() { return completeTime; }
   public void setCompleteTime(java.util.Calendar completeTime) { this.completeTime = completeTime; }

   public static enum State {
      queued, running, success, error;
   }
}
