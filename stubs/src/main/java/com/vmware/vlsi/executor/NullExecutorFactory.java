/* Stand-in for the helper library's executor factory that leaves the choice to the runtime. */
package com.vmware.vlsi.executor;

import java.util.concurrent.Executor;

public class NullExecutorFactory implements ExecutorFactory {
   @Override
   public Executor getExecutor() {
      return null;
   }
}
