/*
 * Identity wrapper that returns the given callable unchanged, for places that need a
 * CallableWrapper but no wrapping.
 */
package com.vmware.hms.util.executor;

import com.vmware.jvsl.executors.CallableWrapper;

import java.util.concurrent.Callable;

/**
 * Wraps the callable with no wrap.
 *
 */
public class NullEffectCallableWrapper implements CallableWrapper {

   @Override
   public <T> Callable<T> wrapCallable(Callable<T> callable) {
      return callable;
   }

}
