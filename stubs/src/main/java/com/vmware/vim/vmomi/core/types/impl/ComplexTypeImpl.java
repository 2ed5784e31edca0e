/* Stand-in for the remote-call runtime's data object / fault type descriptor: its properties are
 * the public fields and the bean getters the class declares (Throwable's own ones left out). */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexTypeImpl extends VmodlTypeImpl implements DataObjectType {
   private volatile Map<String, ComplexTypeField> properties;

   public ComplexTypeImpl(Class<?> typeClass, VmodlContext context) {
      super(typeClass, context);
   }

   private Map<String, ComplexTypeField> properties() {
      Map<String, ComplexTypeField> result = properties;
      if (result != null) {
         return result;
      }
      result = new LinkedHashMap<>();
      for (Field f : typeClass.getFields()) {
         if (!Modifier.isStatic(f.getModifiers())) {
            result.put(f.getName(), new FieldImpl(f.getName(), f.getType(), f, null));
         }
      }
      for (Method m : typeClass.getMethods()) {
         if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
               || m.getReturnType() == void.class) {
            continue;
         }
         Class<?> declaring = m.getDeclaringClass();
         if (declaring == Object.class || declaring == Throwable.class || declaring == Exception.class
               || declaring == RuntimeException.class) {
            continue;
         }
         String name = m.getName();
         String prop;
         if (name.startsWith("get") && name.length() > 3) {
            prop = name.substring(3);
         } else if (name.startsWith("is") && name.length() > 2
               && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            prop = name.substring(2);
         } else {
            continue;
         }
         if ("StackTrace".equals(prop) || "LocalizedMessage".equals(prop) || "Cause".equals(prop)
               || "Suppressed".equals(prop)) {
            continue;
         }
         prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
         if (!result.containsKey(prop)) {
            result.put(prop, new FieldImpl(prop, m.getReturnType(), null, m));
         }
      }
      properties = result;
      return result;
   }

   @Override
   public ComplexTypeField[] getProperties() {
      return properties().values().toArray(new ComplexTypeField[0]);
   }

   @Override
   public ComplexTypeField getProperty(String name) {
      return properties().get(name);
   }

   @Override
   public boolean isA(ComplexType other) {
      return other != null && other.getTypeClass().isAssignableFrom(typeClass);
   }

   private final class FieldImpl implements ComplexTypeField {
      private final String name;
      private final Class<?> type;
      private final Field field;
      private final Method getter;

      FieldImpl(String name, Class<?> type, Field field, Method getter) {
         this.name = name;
         this.type = type;
         this.field = field;
         this.getter = getter;
      }

      @Override
      public String getName() {
         return name;
      }

      @Override
      public VmodlType getType() {
         return context.getVmodlTypeMap().getVmodlType(type);
      }

      @Override
      public VmodlType getManagedObjectType() {
         return ManagedObjectTypeImpl.referredType(context, field != null ? field.getAnnotation(
               com.vmware.vim.binding.vmodl.managedObjectType.class)
               : getter.getAnnotation(com.vmware.vim.binding.vmodl.managedObjectType.class));
      }

      @Override
      public Object get(Object instance) throws Exception {
         return field != null ? field.get(instance) : getter.invoke(instance);
      }

      @Override
      public String toString() {
         return name;
      }
   }
}
