/* Stand-in for the helper library's task progress listener: told each new info of a monitored
 * task; the monitor waits for the returned future before looking at that info. */
package com.vmware.jvsl.util.tasks;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

@FunctionalInterface
public interface AsyncProgressMonitor<TaskInfo> {

   CompletableFuture<Void> taskUpdated(ManagedObjectReference taskRef, TaskInfo taskInfo);
}
