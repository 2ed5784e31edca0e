/* Stand-in for the remote-call runtime's type descriptor: kind and wsdl name of a Java class. The
 * type map hands out the specialised subclasses (data object, managed object, array). */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodName;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.util.Calendar;
import java.util.Date;

public class VmodlTypeImpl implements VmodlType {
   protected final Class<?> typeClass;
   protected final VmodlContext context;
   private final Kind kind;
   private final String wsdlName;

   public VmodlTypeImpl(Class<?> typeClass, VmodlContext context) {
      this.typeClass = typeClass;
      this.context = context;
      this.kind = kindOf(typeClass);
      this.wsdlName = wsdlNameOf(typeClass, kind);
   }

   public static Kind kindOf(Class<?> c) {
      if (c == boolean.class || c == Boolean.class) {
         return Kind.BOOL;
      } else if (c == byte.class || c == Byte.class) {
         return Kind.BYTE;
      } else if (c == short.class || c == Short.class) {
         return Kind.SHORT;
      } else if (c == int.class || c == Integer.class) {
         return Kind.INT;
      } else if (c == long.class || c == Long.class) {
         return Kind.LONG;
      } else if (c == float.class || c == Float.class) {
         return Kind.FLOAT;
      } else if (c == double.class || c == Double.class) {
         return Kind.DOUBLE;
      } else if (c == String.class || c == char.class || c == Character.class) {
         return Kind.STRING;
      } else if (Calendar.class.isAssignableFrom(c) || Date.class.isAssignableFrom(c)) {
         return Kind.DATETIME;
      } else if (c == void.class || c == Void.class) {
         return Kind.VOID;
      } else if (c.isArray()) {
         return c == byte[].class ? Kind.BINARY : Kind.ARRAY;
      } else if (c.isEnum()) {
         return Kind.ENUM;
      } else if (ManagedObjectReference.class.isAssignableFrom(c)) {
         return Kind.MOREF;
      } else if (Binary.class.isAssignableFrom(c)) {
         return Kind.BINARY;
      } else if (TypeName.class.isAssignableFrom(c)) {
         return Kind.TYPE_NAME;
      } else if (MethodName.class.isAssignableFrom(c)) {
         return Kind.METHOD_NAME;
      } else if (c == Object.class) {
         return Kind.ANY;
      } else if (Throwable.class.isAssignableFrom(c)) {
         return Kind.FAULT;
      } else if (c.isInterface() && ManagedObject.class.isAssignableFrom(c)) {
         return Kind.MANAGED_OBJECT;
      }
      return Kind.DATA_OBJECT;
   }

   private static String wsdlNameOf(Class<?> c, Kind kind) {
      switch (kind) {
      case BOOL:
         return "boolean";
      case BYTE:
         return "byte";
      case SHORT:
         return "short";
      case INT:
         return "int";
      case LONG:
         return "long";
      case FLOAT:
         return "float";
      case DOUBLE:
         return "double";
      case STRING:
         return "string";
      case DATETIME:
         return "dateTime";
      case VOID:
         return "void";
      case ANY:
         return "anyType";
      case MOREF:
         return "ManagedObjectReference";
      case TYPE_NAME:
         return "TypeName";
      case METHOD_NAME:
         return "MethodName";
      case BINARY:
         return "base64Binary";
      case ARRAY:
         return "ArrayOf" + capitalize(wsdlNameOf(c.getComponentType(), kindOf(c.getComponentType())));
      default:
         return BindingClasses.wsdlNameOf(c);
      }
   }

   static String capitalize(String s) {
      return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
   }

   @Override
   public Kind getKind() {
      return kind;
   }

   @Override
   public String getWsdlName() {
      return wsdlName;
   }

   @Override
   public Class<?> getTypeClass() {
      return typeClass;
   }

   @Override
   public VmodlVersion getVersion() {
      Class<?> top = typeClass;
      while (top.getEnclosingClass() != null) {
         top = top.getEnclosingClass();
      }
      if (top.getPackage() == null || context == null) {
         return null;
      }
      return ((VmodlVersionMapImpl) context.getVmodlVersionMap()).newestFor(top.getPackage().getName());
   }

   @Override
   public com.vmware.vim.binding.vmodl.TypeName getTypeName() {
      return new com.vmware.vim.binding.vmodl.TypeName(wsdlName);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VmodlTypeImpl && typeClass.equals(((VmodlTypeImpl) obj).typeClass);
   }

   @Override
   public int hashCode() {
      return typeClass.hashCode();
   }

   @Override
   public String toString() {
      return wsdlName;
   }
}
