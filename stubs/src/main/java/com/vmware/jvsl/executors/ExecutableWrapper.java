/* Stand-in for the executor library's decorator of both runnables and callables. */
package com.vmware.jvsl.executors;

public interface ExecutableWrapper extends RunnableWrapper, CallableWrapper {
}
