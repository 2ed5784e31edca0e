/* Stand-in for the remote-call runtime's invocation step: calls the managed method on the target.
 * The form with a trailing Future is called when the target implements it (the activation's future
 * is its last argument; the target's class may have it even when the binding declares only the
 * plain form); the plain form is called when only it is implemented, or implemented in a
 * more derived class, and its return value or exception completes the future. */
package com.vmware.vim.vmomi.server.impl;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.common.AbstractProcessingStep;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class InvocationStep extends AbstractProcessingStep<Activation, Activation> {

   public InvocationStep(Executor executor) {
      super(executor);
   }

   @Override
   protected Runnable buildTask(final Activation activation) {
      return () -> invoke(activation);
   }

   @SuppressWarnings("unchecked")
   private void invoke(Activation activation) {
      Future<Object> future = (Future<Object>) activation.getFutureArg();
      ManagedMethod method = activation.getMethod();
      Object target = activation.getTarget();
      Object[] args = activation.getArgs();
      Method asyncForm = method.getAsyncMethod();
      if (asyncForm == null && method.getSyncMethod() != null) {
         asyncForm = undeclaredAsync(target, method.getSyncMethod());
      }
      Method async = implemented(target, asyncForm);
      Method sync = implemented(target, method.getSyncMethod());
      boolean useAsync = async != null && (sync == null || !moreDerived(sync, async));
      try {
         if (useAsync) {
            asyncForm.invoke(target, args);
         } else {
            Method m = method.getSyncMethod() != null ? method.getSyncMethod() : method.getMethod();
            Object result = m.invoke(target, Arrays.copyOf(args, m.getParameterCount()));
            future.set(result);
         }
      } catch (InvocationTargetException e) {
         Throwable cause = e.getCause();
         future.setException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
         if (cause instanceof Error) {
            throw (Error) cause;
         }
      } catch (IllegalAccessException | IllegalArgumentException e) {
         future.setException(new RuntimeException("Cannot invoke " + method + ": " + e.getMessage(), e));
      }
   }

   /**
    * A public method of the target's class with the plain form's name and parameters plus a trailing
    * Future, which the binding does not declare; or null.
    */
   private static Method undeclaredAsync(Object target, Method sync) {
      Class<?>[] params = sync.getParameterTypes();
      for (Method m : target.getClass().getMethods()) {
         Class<?>[] p = m.getParameterTypes();
         if (m.getName().equals(sync.getName()) && p.length == params.length + 1
               && Future.class.isAssignableFrom(p[params.length])
               && Arrays.equals(Arrays.copyOf(p, params.length), params)) {
            m.setAccessible(true);
            return m;
         }
      }
      return null;
   }

   /** The implementation of the interface method on the target's class, or null. */
   private static Method implemented(Object target, Method interfaceMethod) {
      if (interfaceMethod == null) {
         return null;
      }
      try {
         Method m = target.getClass().getMethod(interfaceMethod.getName(), interfaceMethod.getParameterTypes());
         return Modifier.isAbstract(m.getModifiers()) ? null : m;
      } catch (NoSuchMethodException e) {
         return null;
      }
   }

   private static boolean moreDerived(Method a, Method b) {
      Class<?> ca = a.getDeclaringClass();
      Class<?> cb = b.getDeclaringClass();
      if (ca == cb) {
         return false;
      }
      if (cb.isInterface() && !ca.isInterface()) {
         return true;
      }
      return cb.isAssignableFrom(ca);
   }
}
