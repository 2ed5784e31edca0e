/* Stand-in for the helper library's source of the executor that completes a client's futures. */
package com.vmware.vlsi.executor;

import java.util.concurrent.Executor;

public interface ExecutorFactory {
   /** The executor to use, or null for the runtime's default. */
   Executor getExecutor();
}
