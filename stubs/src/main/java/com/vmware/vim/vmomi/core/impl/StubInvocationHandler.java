/* Stand-in for the remote-call runtime's stub machinery shared by the HTTP client and the
 * in-process client: a proxy of a binding interface (plus Stub) whose calls are sent as (Java
 * method name, arguments without the Future). A call with a trailing Future returns at once and
 * the Future is completed later; a plain call waits and returns the result or throws the fault. */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public abstract class StubInvocationHandler implements InvocationHandler {
   protected final ManagedObjectReference ref;
   private volatile RequestContext requestContext;

   protected StubInvocationHandler(ManagedObjectReference ref) {
      this.ref = ref;
   }

   @SuppressWarnings("unchecked")
   public static <T> T newProxy(Class<T> type, StubInvocationHandler handler) {
      ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader()
            : StubInvocationHandler.class.getClassLoader();
      return (T) Proxy.newProxyInstance(loader, new Class<?>[] { type, Stub.class }, handler);
   }

   /** Sends one call; the outcome goes to the future. */
   protected abstract void send(Class<?> type, Method method, Object[] wireArgs, Type[] parameterTypes,
         Type resultType, Future<Object> future, RequestContext context);

   public RequestContext getRequestContext() {
      return requestContext;
   }

   @Override
   @SuppressWarnings("unchecked")
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      int count = args == null ? 0 : args.length;
      if (method.getDeclaringClass() == Object.class) {
         switch (name) {
         case "equals":
            return proxy == args[0];
         case "hashCode":
            return System.identityHashCode(proxy);
         default:
            return "Stub(" + ref + ")";
         }
      }
      if ("_getRef".equals(name) && count == 0) {
         return ref;
      }
      if ("_setRequestContext".equals(name) && count == 1) {
         requestContext = (RequestContext) args[0];
         return null;
      }
      if ("_getRequestContext".equals(name) && count == 0) {
         return requestContext;
      }
      Class<?>[] p = method.getParameterTypes();
      Type[] gp = method.getGenericParameterTypes();
      boolean async = count > 0 && Future.class.isAssignableFrom(p[count - 1]);
      if (async) {
         Type resultType = Object.class;
         if (gp[count - 1] instanceof ParameterizedType) {
            resultType = ((ParameterizedType) gp[count - 1]).getActualTypeArguments()[0];
         }
         Future<Object> future = (Future<Object>) args[count - 1];
         Object[] wire = Arrays.copyOf(args, count - 1);
         try {
            send(method.getDeclaringClass(), method, wire, Arrays.copyOf(gp, count - 1), resultType, future,
                  requestContext);
         } catch (RuntimeException e) {
            future.setException(e);
         }
         return null;
      }
      BlockingFuture<Object> future = new BlockingFuture<>();
      send(method.getDeclaringClass(), method, args == null ? new Object[0] : args, gp,
            method.getGenericReturnType(), future, requestContext);
      try {
         Object result = future.get();
         if (result == null && method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
            throw new IllegalStateException("No value returned by " + name);
         }
         return result;
      } catch (ExecutionException e) {
         Throwable fault = e.getCause();
         if (fault instanceof RuntimeException || fault instanceof Error) {
            throw fault;
         }
         for (Class<?> declared : method.getExceptionTypes()) {
            if (declared.isInstance(fault)) {
               throw fault;
            }
         }
         throw new UndeclaredThrowableException(fault);
      }
   }
}
