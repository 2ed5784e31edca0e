/*
 * Stand-in for the helper library's asynchronous-result callback: the receiver of a result or a
 * failure of an asynchronous call, which may also be waited on as a Future.
 */
package com.vmware.jvsl.util;

import java.util.concurrent.Future;

public interface FutureHandler<T> extends Future<T> {

   /** Completes with a result. */
   void set(T result);

   /** Completes with no result. */
   void set();

   /** Completes with a failure. */
   void setException(Exception fault);
}
