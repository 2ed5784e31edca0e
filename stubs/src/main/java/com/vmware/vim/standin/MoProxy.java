/* Stand-in host program (see HostStandIn): makes a served managed object out of a binding interface
 * and a plain handler object. A call is answered by the handler's public method of the same name and
 * argument count (the binding's trailing Future is completed with the outcome); a property getter
 * the handler lacks reads the object's property from the inventory (when the object is an inventory
 * object); anything else is refused with NotImplemented. */
package com.vmware.vim.standin;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotImplemented;
import com.vmware.vim.vmomi.core.Future;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

final class MoProxy {
   private MoProxy() {
   }

   static ManagedObject create(Class<?> iface, final ManagedObjectReference ref, final Object handler,
         final Inventory inventory) {
      // a service-API service interface is no managed object type of its own: served as one
      Class<?>[] ifaces = ManagedObject.class.isAssignableFrom(iface) ? new Class<?>[] { iface }
            : new Class<?>[] { iface, ManagedObject.class };
      return (ManagedObject) Proxy.newProxyInstance(MoProxy.class.getClassLoader(), ifaces,
            (proxy, method, args) -> {
               String name = method.getName();
               int count = args == null ? 0 : args.length;
               if (method.getDeclaringClass() == Object.class) {
                  switch (name) {
                  case "equals":
                     return proxy == args[0];
                  case "hashCode":
                     return System.identityHashCode(proxy);
                  default:
                     return "StandIn(" + ref + ")";
                  }
               }
               if ("_getRef".equals(name) && count == 0) {
                  return ref;
               }
               boolean async = count > 0 && Future.class.isAssignableFrom(method.getParameterTypes()[count - 1]);
               Object[] callArgs = async ? Arrays.copyOf(args, count - 1) : (args == null ? new Object[0] : args);
               if (!async) {
                  return answer(ref, handler, inventory, name, callArgs);
               }
               @SuppressWarnings("unchecked")
               Future<Object> future = (Future<Object>) args[count - 1];
               try {
                  future.set(answer(ref, handler, inventory, name, callArgs));
               } catch (Exception e) {
                  future.setException(e);
               }
               return null;
            });
   }

   private static Object answer(ManagedObjectReference ref, Object handler, Inventory inventory, String name,
         Object[] args) throws Exception {
      Method m = find(handler, name, args.length);
      if (m != null) {
         try {
            return m.invoke(handler, args);
         } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
               throw (Exception) cause;
            }
            throw (Error) cause;
         }
      }
      if (inventory != null && args.length == 0 && name.startsWith("get") && name.length() > 3
            && inventory.find(ref.getValue()) != null) {
         return inventory.getProperty(ref.getValue(), Character.toLowerCase(name.charAt(3)) + name.substring(4));
      }
      NotImplemented fault = new NotImplemented();
      fault.setMessage(name + " is not served by the stand-in for " + ref.getType());
      throw fault;
   }

   private static Method find(Object handler, String name, int count) {
      if (handler == null) {
         return null;
      }
      for (Method m : handler.getClass().getMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == count && m.getDeclaringClass() != Object.class) {
            m.setAccessible(true);
            return m;
         }
      }
      return null;
   }
}
