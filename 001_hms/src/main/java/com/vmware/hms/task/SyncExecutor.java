/*
 * An Executor that runs each command right away on the calling thread and returns only after it
 * finishes.
 */
package com.vmware.hms.task;

import java.util.concurrent.Executor;

public class SyncExecutor implements Executor {

   @Override
   public void execute(Runnable command) {
      command.run();
   }
}
