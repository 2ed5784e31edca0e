/* Stand-in for the remote-call runtime's type map: descriptors made on demand from Java classes;
 * lookups by wsdl name (and the list of all types) scan the context's binding packages once; a
 * value's dynamic type is that of its nearest binding class. */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VmodlTypeMapImpl implements VmodlTypeMap {
   private final VmodlContext context;
   private final Map<Class<?>, VmodlType> byClass = new ConcurrentHashMap<>();
   private volatile Map<String, VmodlType> byName;

   public VmodlTypeMapImpl(VmodlContext context) {
      this.context = context;
   }

   public synchronized void reset() {
      byName = null;
   }

   @Override
   public VmodlType getVmodlType(Class<?> clazz) {
      if (clazz == null) {
         return null;
      }
      return byClass.computeIfAbsent(clazz, this::create);
   }

   private VmodlType create(Class<?> c) {
      switch (VmodlTypeImpl.kindOf(c)) {
      case ARRAY:
         return new ArrayTypeImpl(c, context);
      case DATA_OBJECT:
      case FAULT:
         return new ComplexTypeImpl(c, context);
      case MANAGED_OBJECT:
         return new ManagedObjectTypeImpl(c, context);
      default:
         return new VmodlTypeImpl(c, context);
      }
   }

   private Map<String, VmodlType> byName() {
      Map<String, VmodlType> result = byName;
      if (result != null) {
         return result;
      }
      synchronized (this) {
         if (byName != null) {
            return byName;
         }
         result = new LinkedHashMap<>();
         for (String pkg : context.getPackages()) {
            for (String name : BindingClasses.classNamesUnder(pkg)) {
               if (name.contains(".version.") || name.contains(".ph_.") || name.contains(".impl.")) {
                  continue;
               }
               try {
                  Class<?> c = BindingClasses.load(name);
                  if (c == null || c.isAnonymousClass() || c.isLocalClass() || c.isSynthetic() || c.isAnnotation()) {
                     continue;
                  }
                  VmodlType t = getVmodlType(c);
                  result.putIfAbsent(t.getWsdlName(), t);
               } catch (LinkageError | RuntimeException e) {
                  // A class that cannot be loaded is no type of this context.
               }
            }
         }
         byName = result;
         return result;
      }
   }

   @Override
   public VmodlType getVmodlType(String wsdlName) {
      if (wsdlName == null) {
         return null;
      }
      VmodlType t = byName().get(wsdlName);
      if (t == null && wsdlName.startsWith(BindingClasses.BINDING_PREFIX)) {
         Class<?> c = BindingClasses.load(wsdlName);
         t = c == null ? null : getVmodlType(c);
      }
      return t;
   }

   @Override
   public VmodlType getDynamicVmodlType(Object value) {
      if (value == null) {
         return null;
      }
      // A program's subclass of a binding type (a session object, say) is that binding type, as
      // on the wire.
      Class<?> c = value.getClass();
      for (Class<?> s = c; s != null && s != Object.class; s = s.getSuperclass()) {
         if (s.getName().startsWith(BindingClasses.BINDING_PREFIX)) {
            c = s;
            break;
         }
      }
      return getVmodlType(c);
   }

   @Override
   public ManagedMethod getManagedMethod(String wsdlName) {
      for (VmodlType t : byName().values()) {
         if (t instanceof ManagedObjectType) {
            for (ManagedMethod m : ((ManagedObjectType) t).getMethods()) {
               if (m.getWsdlName().equals(wsdlName)) {
                  return m;
               }
            }
         }
      }
      for (VmodlType t : byName().values()) {
         if (t instanceof ManagedObjectType && wsdlName.startsWith(t.getWsdlName())) {
            ManagedMethod m = ((ManagedObjectType) t).getMethod(wsdlName);
            if (m != null) {
               return m;
            }
         }
      }
      for (VmodlType t : byName().values()) {
         if (t instanceof ManagedObjectType) {
            ManagedMethod m = ((ManagedObjectType) t).getMethod(wsdlName);
            if (m != null) {
               return m;
            }
         }
      }
      return null;
   }

   @Override
   public List<VmodlType> getVmodlTypes() {
      return new ArrayList<>(byName().values());
   }
}
