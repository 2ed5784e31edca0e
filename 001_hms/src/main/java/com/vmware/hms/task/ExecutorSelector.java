/*
 * Picks the Executor that should run the work for a given task id.
 */
package com.vmware.hms.task;

import java.util.concurrent.Executor;

public interface ExecutorSelector {
   Executor select(String taskId);
}
