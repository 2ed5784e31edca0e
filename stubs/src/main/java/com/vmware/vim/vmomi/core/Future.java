/* Stand-in for the remote-call runtime's completion handle: a java.util.concurrent.Future that the
 * callee completes with a value (set) or a fault (setException). */
package com.vmware.vim.vmomi.core;

public interface Future<T> extends java.util.concurrent.Future<T> {
   void set(T result);

   void set();

   void setException(Exception fault);
}
