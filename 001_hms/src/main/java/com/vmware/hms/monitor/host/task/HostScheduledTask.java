/*
 * Pairs a host reference with the Future of work scheduled for that host and a task name. The
 * values are set only in the constructor, and Future<Void> reports completion or failure but
 * carries no result value.
 */
package com.vmware.hms.monitor.host.task;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.Future;

public class HostScheduledTask {

   private ManagedObjectReference hostRef;
   private Future<Void> task;
   private String taskName;

   public HostScheduledTask(ManagedObjectReference hostRef, Future<Void> task, String taskName) {
      this.hostRef = hostRef;
      this.task = task;
      this.taskName = taskName;
   }

   public ManagedObjectReference getHostRef() {
      return hostRef;
   }

   public Future<Void> getTask() {
      return task;
   }

   public String getTaskName() {
      return taskName;
   }
}
