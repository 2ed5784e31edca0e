/*
 * Stand-in for the helper library's exception mapper: takes an exception apart into its type name,
 * message, cause and bean properties (simple values as text, exception values as nested wrappers),
 * and builds an equal exception back from those parts.
 */
package com.vmware.jvsl.util.exception.mapper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExceptionInfoWrapper {

   private final String typeName;
   private final String message;
   private final ExceptionInfoWrapper cause;
   private final Set<ExceptionInfoProperty> properties;
   private final Set<ExceptionInfoFaultProperty> faultProperties;

   public ExceptionInfoWrapper(String typeName, String message, ExceptionInfoWrapper cause,
         Set<ExceptionInfoProperty> properties, Set<ExceptionInfoFaultProperty> faultProperties) {
      this.typeName = typeName;
      this.message = message;
      this.cause = cause;
      this.properties = properties;
      this.faultProperties = faultProperties;
   }

   public ExceptionInfoWrapper(Exception e) {
      this.typeName = e.getClass().getName();
      this.message = e.getMessage();
      this.cause = e.getCause() instanceof Exception && e.getCause() != e
            ? new ExceptionInfoWrapper((Exception) e.getCause()) : null;
      Set<ExceptionInfoProperty> props = new HashSet<>();
      Set<ExceptionInfoFaultProperty> faults = new HashSet<>();
      for (PropertyDescriptor pd : writableProperties(e.getClass())) {
         Object value;
         try {
            value = pd.getReadMethod().invoke(e);
         } catch (ReflectiveOperationException ex) {
            continue;
         }
         if (value == null) {
            continue;
         }
         Class<?> type = pd.getPropertyType();
         if (value instanceof Exception) {
            faults.add(new ExceptionInfoFaultProperty(pd.getName(), new ExceptionInfoWrapper((Exception) value),
                  type.getName()));
         } else if (isSimple(type)) {
            props.add(new ExceptionInfoProperty(pd.getName(), String.valueOf(value), type.getName()));
         }
      }
      this.properties = props.isEmpty() ? null : props;
      this.faultProperties = faults.isEmpty() ? null : faults;
   }

   public String getTypeName() {
      return typeName;
   }

   public String getMessage() {
      return message;
   }

   public ExceptionInfoWrapper getCause() {
      return cause;
   }

   /** The plain-valued properties; empty (never null) when there are none. */
   public Set<ExceptionInfoProperty> getProperties() {
      return properties == null ? Collections.<ExceptionInfoProperty>emptySet() : properties;
   }

   /** The fault-valued properties; empty (never null) when there are none. */
   public Set<ExceptionInfoFaultProperty> getFaultProperties() {
      return faultProperties == null ? Collections.<ExceptionInfoFaultProperty>emptySet() : faultProperties;
   }

   /**
    * Builds the exception back: the type is created by its (String) or no-argument constructor,
    * then the properties are set through their setters and the cause is attached. A type that
    * cannot be loaded or created gives a plain Exception with the type name and message.
    */
   public Exception getException() {
      Exception e = instantiate();
      if (properties != null) {
         for (ExceptionInfoProperty p : properties) {
            setProperty(e, p.getName(), p.getValue());
         }
      }
      if (faultProperties != null) {
         for (ExceptionInfoFaultProperty fp : faultProperties) {
            if (fp.getValue() != null) {
               setValue(e, fp.getName(), fp.getValue().getException());
            }
         }
      }
      if (cause != null && e.getCause() == null) {
         try {
            e.initCause(cause.getException());
         } catch (IllegalStateException | IllegalArgumentException ignored) {
            // the type fixed its cause itself
         }
      }
      return e;
   }

   private Exception instantiate() {
      try {
         Class<?> c = Class.forName(typeName);
         if (Exception.class.isAssignableFrom(c)) {
            try {
               Constructor<?> withMessage = c.getConstructor(String.class);
               return (Exception) withMessage.newInstance(message);
            } catch (NoSuchMethodException noMessageConstructor) {
               return (Exception) c.getConstructor().newInstance();
            }
         }
      } catch (ReflectiveOperationException | LinkageError ignored) {
         // falls through to the plain exception below
      }
      return new Exception(typeName + (message != null ? ": " + message : ""));
   }

   private static void setProperty(Object target, String name, String text) {
      PropertyDescriptor pd = find(target.getClass(), name);
      if (pd != null) {
         Object value = fromText(pd.getPropertyType(), text);
         if (value != null) {
            invoke(pd.getWriteMethod(), target, value);
         }
      }
   }

   private static void setValue(Object target, String name, Object value) {
      PropertyDescriptor pd = find(target.getClass(), name);
      if (pd != null && pd.getPropertyType().isInstance(value)) {
         invoke(pd.getWriteMethod(), target, value);
      }
   }

   private static void invoke(Method m, Object target, Object value) {
      try {
         m.invoke(target, value);
      } catch (ReflectiveOperationException ignored) {
         // a property the type refuses stays unset
      }
   }

   private static PropertyDescriptor find(Class<?> c, String name) {
      for (PropertyDescriptor pd : writableProperties(c)) {
         if (pd.getName().equals(name)) {
            return pd;
         }
      }
      return null;
   }

   private static PropertyDescriptor[] writableProperties(Class<?> c) {
      try {
         BeanInfo info = Introspector.getBeanInfo(c, Throwable.class);
         return java.util.Arrays.stream(info.getPropertyDescriptors())
               .filter(pd -> pd.getReadMethod() != null && pd.getWriteMethod() != null)
               .toArray(PropertyDescriptor[]::new);
      } catch (IntrospectionException e) {
         return new PropertyDescriptor[0];
      }
   }

   private static boolean isSimple(Class<?> type) {
      return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
            || type == Boolean.class || type == Character.class || type.isEnum();
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   private static Object fromText(Class<?> type, String text) {
      if (type == String.class) {
         return text;
      }
      if (type.isEnum()) {
         return Enum.valueOf((Class<? extends Enum>) type, text);
      }
      if (type == int.class || type == Integer.class) {
         return Integer.valueOf(text);
      }
      if (type == long.class || type == Long.class) {
         return Long.valueOf(text);
      }
      if (type == boolean.class || type == Boolean.class) {
         return Boolean.valueOf(text);
      }
      if (type == short.class || type == Short.class) {
         return Short.valueOf(text);
      }
      if (type == byte.class || type == Byte.class) {
         return Byte.valueOf(text);
      }
      if (type == double.class || type == Double.class) {
         return Double.valueOf(text);
      }
      if (type == float.class || type == Float.class) {
         return Float.valueOf(text);
      }
      if (type == char.class || type == Character.class) {
         return text.isEmpty() ? null : text.charAt(0);
      }
      return null;
   }
}
