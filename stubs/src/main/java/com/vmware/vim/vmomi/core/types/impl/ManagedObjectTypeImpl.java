/* Stand-in for the remote-call runtime's managed object type descriptor, read from a binding
 * interface: each method name with a given number of wire parameters is one managed method,
 * whether the binding declares it with a trailing Future, plainly, or both. Zero-parameter
 * get/is methods (not ending in "Internal") are the managed properties. */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ManagedObjectTypeImpl extends VmodlTypeImpl implements ManagedObjectType {
   private volatile Map<String, ManagedMethodImpl> methods;
   private volatile Map<String, ManagedProperty> properties;

   public ManagedObjectTypeImpl(Class<?> typeClass, VmodlContext context) {
      super(typeClass, context);
   }

   static VmodlType referredType(VmodlContext context, managedObjectType annotation) {
      if (annotation == null) {
         return null;
      }
      VmodlType t = context.getVmodlTypeMap().getVmodlType(annotation.value());
      if (t == null) {
         Class<?> c = BindingClasses.load(annotation.value());
         if (c != null) {
            t = context.getVmodlTypeMap().getVmodlType(c);
         }
      }
      return t;
   }

   static boolean isAsync(Method m) {
      Class<?>[] p = m.getParameterTypes();
      return p.length > 0 && Future.class.isAssignableFrom(p[p.length - 1]);
   }

   static int wireParameterCount(Method m) {
      return isAsync(m) ? m.getParameterCount() - 1 : m.getParameterCount();
   }

   private static String key(String name, int count) {
      return name + "/" + count;
   }

   private Map<String, ManagedMethodImpl> methods() {
      Map<String, ManagedMethodImpl> result = methods;
      if (result != null) {
         return result;
      }
      result = new LinkedHashMap<>();
      Method[] all = typeClass.getMethods();
      Arrays.sort(all, (a, b) -> a.getName().compareTo(b.getName()));
      for (Method m : all) {
         if (Modifier.isStatic(m.getModifiers()) || m.getName().startsWith("_")
               || m.getDeclaringClass() == Object.class) {
            continue;
         }
         String k = key(m.getName(), wireParameterCount(m));
         ManagedMethodImpl mm = result.computeIfAbsent(k, x -> new ManagedMethodImpl(m.getName()));
         if (isAsync(m)) {
            mm.async = m;
         } else {
            mm.sync = m;
         }
      }
      methods = result;
      return result;
   }

   /** The managed method of the given Java name taking the given number of wire arguments. */
   public ManagedMethod findMethod(String javaName, int wireArgs) {
      return methods().get(key(javaName, wireArgs));
   }

   @Override
   public ManagedMethod[] getMethods() {
      return methods().values().toArray(new ManagedMethod[0]);
   }

   @Override
   public ManagedMethod getMethod(String name) {
      for (ManagedMethodImpl m : methods().values()) {
         if (m.getWsdlName().equals(name)) {
            return m;
         }
      }
      for (ManagedMethodImpl m : methods().values()) {
         if (m.getName().equals(name)) {
            return m;
         }
      }
      String plain = name.endsWith("_Task") ? name.substring(0, name.length() - "_Task".length()) : name;
      for (ManagedMethodImpl m : methods().values()) {
         String cap = capitalize(m.getName());
         if (plain.equalsIgnoreCase(cap) || plain.equals(getWsdlName() + cap)
               || (plain.endsWith(cap) && getWsdlName().startsWith(plain.substring(0, plain.length() - cap.length())))) {
            return m;
         }
      }
      return null;
   }

   private Map<String, ManagedProperty> properties() {
      Map<String, ManagedProperty> result = properties;
      if (result != null) {
         return result;
      }
      result = new LinkedHashMap<>();
      for (ManagedMethodImpl m : methods().values()) {
         if (m.isPropertyAccessor()) {
            String n = m.getName().startsWith("get") ? m.getName().substring(3) : m.getName().substring(2);
            n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
            result.put(n, new PropertyImpl(n, m));
         }
      }
      properties = result;
      return result;
   }

   @Override
   public ManagedProperty[] getManagedProperties() {
      return properties().values().toArray(new ManagedProperty[0]);
   }

   @Override
   public ManagedProperty getManagedProperty(String name) {
      return properties().get(name);
   }

   final class ManagedMethodImpl implements ManagedMethod {
      private final String name;
      volatile Method async;
      volatile Method sync;

      ManagedMethodImpl(String name) {
         this.name = name;
      }

      boolean isPropertyAccessor() {
         if (getParameterCount() != 0 || name.endsWith("Internal")) {
            return false;
         }
         boolean getter = (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3)))
               || (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2)));
         return getter && getResultType() != void.class && getResultType() != Void.class;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public String getWsdlName() {
         wsdlName a = async != null ? async.getAnnotation(wsdlName.class) : null;
         if (a == null && sync != null) {
            a = sync.getAnnotation(wsdlName.class);
         }
         if (a != null) {
            return a.value();
         }
         return isPropertyAccessor() ? name : ManagedObjectTypeImpl.this.getWsdlName() + capitalize(name);
      }

      @Override
      public MethodName getMethodName() {
         return new MethodName(getWsdlName());
      }

      @Override
      public ManagedObjectType getManagedObjectType() {
         return ManagedObjectTypeImpl.this;
      }

      @Override
      public Method getAsyncMethod() {
         return async;
      }

      @Override
      public Method getSyncMethod() {
         return sync;
      }

      @Override
      public Method getMethod() {
         return async != null ? async : sync;
      }

      @Override
      public int getParameterCount() {
         return wireParameterCount(getMethod());
      }

      @Override
      public Type[] getParameterTypes() {
         Type[] all = getMethod().getGenericParameterTypes();
         return Arrays.copyOf(all, getParameterCount());
      }

      @Override
      public Type getResultType() {
         if (sync != null) {
            return sync.getGenericReturnType();
         }
         Type[] p = async.getGenericParameterTypes();
         Type f = p[p.length - 1];
         if (f instanceof ParameterizedType) {
            return ((ParameterizedType) f).getActualTypeArguments()[0];
         }
         return Object.class;
      }

      @Override
      public VmodlType[] getFaults() {
         List<VmodlType> result = new ArrayList<>();
         for (Method m : new Method[] { async, sync }) {
            if (m == null) {
               continue;
            }
            for (Class<?> e : m.getExceptionTypes()) {
               VmodlType t = context.getVmodlTypeMap().getVmodlType(e);
               if (t != null && !result.contains(t)) {
                  result.add(t);
               }
            }
         }
         return result.toArray(new VmodlType[0]);
      }

      @Override
      public String getPrivilegeId() {
         return null;
      }

      @Override
      public String toString() {
         return ManagedObjectTypeImpl.this.getWsdlName() + "." + getWsdlName();
      }
   }

   private final class PropertyImpl implements ManagedProperty {
      private final String name;
      private final ManagedMethodImpl accessor;

      PropertyImpl(String name, ManagedMethodImpl accessor) {
         this.name = name;
         this.accessor = accessor;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public VmodlType getType() {
         Type t = accessor.getResultType();
         Class<?> c = t instanceof Class ? (Class<?>) t
               : t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : Object.class;
         return context.getVmodlTypeMap().getVmodlType(c);
      }

      @Override
      public VmodlType getManagedObjectType() {
         Method m = accessor.getMethod();
         return referredType(context, m.getAnnotation(managedObjectType.class));
      }

      @Override
      public ManagedMethod getAccessor() {
         return accessor;
      }

      @Override
      public String toString() {
         return name;
      }
   }
}
