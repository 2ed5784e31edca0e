/* Stand-in for the executor library's callable decorator: wraps each callable handed to a
 * wrapping executor. */
package com.vmware.jvsl.executors;

import java.util.concurrent.Callable;

public interface CallableWrapper {

   <T> Callable<T> wrapCallable(Callable<T> callable);
}
