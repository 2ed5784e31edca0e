/* Stand-in for the executor library's runnable decorator: wraps each task handed to a wrapping
 * executor (logging context, thread-local state and the like). */
package com.vmware.jvsl.executors;

public interface RunnableWrapper {

   Runnable wrapRunnable(Runnable runnable);
}
