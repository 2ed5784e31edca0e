/*
 * Notified with a task's id, progress value and state when the task changes.
 */
package com.vmware.hms.task;

import com.vmware.vim.binding.vim.TaskInfo;

public interface TaskProgressMonitor {
    void taskUpdated(String taskId, Integer progress, TaskInfo.State state);
}
