/* Stand-in for the replication (HBR) server's generated API: TaskInfo, written from its uses in this project. */
package com.vmware.vim.binding.hbr.replica;

public class TaskInfo {
   public Exception error;
   public String operation;
   public Integer progress;
   public Object result;
   public TaskInfo.State state;

   public Exception getError() {
      return error;
   }
   public void setError(Exception error) {
      this.error = error;
   }
   public String getOperation() {
      return operation;
   }
   public void setOperation(String operation) {
      this.operation = operation;
   }
   public Integer getProgress() {
      return progress;
   }
   public void setProgress(Integer progress) {
      this.progress = progress;
   }
   public Object getResult() {
      return result;
   }
   public void setResult(Object result) {
      this.result = result;
   }
   public TaskInfo.State getState() {
      return state;
   }
   public void setState(TaskInfo.State state) {
      this.state = state;
   }

   public static enum Operation {
      virtualMachineMove;
   }

   public static enum State {
      error, queued, running, success;
   }
}
