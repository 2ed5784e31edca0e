/*
 * Builds a property collector ObjectSpec that starts at one managed object and follows a tree of
 * traversals to related managed objects. Callers create an ObjectSpecBuilder for the root
 * reference, call traverseTo to add property hops, chain further traverseTo or loopTo calls on
 * each returned TraversalSpecBuilder, and finally call build. Build converts the whole tree
 * recursively into TraversalSpec and SelectionSpec objects. Every property path is checked against
 * the VMODL type map of HmsPluginVmodlContext when its hop is added, so an invalid path fails at
 * that call.
 */
package com.vmware.hms.o11n.util.pcutil;

import com.vmware.hms.o11n.HmsPluginVmodlContext;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ObjectSpecBuilder {
   /**
    * One hop of the traversal tree: the type it starts from, the property it follows, the managed
    * type that property leads to, plus child hops and loop references.
    */
   public static class TraversalSpecBuilder {
      private final String _moType;
      /**
       * Managed type the property leads to; child hops added by traverseTo(property) start from
       * this type.
       */
      private final ManagedObjectType _propertyType;
      private final String _property;

      private final boolean _skip;
      private final String _name;

      private final List<TraversalSpecBuilder> _traversals = new LinkedList<TraversalSpecBuilder>();

      // may contain leaf spec or non-leaf spec names
      private final List<String> _loops = new LinkedList<String>();

      protected TraversalSpecBuilder(String property, ManagedObjectType propertyType, String moType, boolean skip) {
         Validate.notEmpty(property, "property");
         Validate.notNull(propertyType, "propertyType");
         Validate.notEmpty(moType, "moType");

         _moType = moType;
         _propertyType = propertyType;
         _property = property;
         // The name joins the starting type's WSDL name and the property, so starting type Folder
         // with property childEntity gives toFolderchildEntity; loopTo refers to hops by this
         // name.
         _name = "to" + moType + property;
         _skip = skip;
      }

      public String getName() {
         return _name;
      }

      public TraversalSpecBuilder traverseTo(String property) {
         return traverseTo(property, false);
      }

      public TraversalSpecBuilder traverseTo(String property, boolean skip) {
         Validate.notEmpty(property, "property");
         final TraversalSpecBuilder result = traverseToImpl(_propertyType, property, skip);

         _traversals.add(result);
         return result;
      }

      public TraversalSpecBuilder traverseTo(String type, String property) {
         return traverseTo(type, property, false);
      }

      /**
       * Starts the next hop from a named type instead of the property's declared type, letting a
       * path continue as a more specific type; the named class must be the declared class or a
       * subclass of it, else IllegalArgumentException.
       */
      public TraversalSpecBuilder traverseTo(String type, String property, boolean skip) {
         Validate.notEmpty(type, "type");
         Validate.notEmpty(property, "property");
         final VmodlContext context = HmsPluginVmodlContext.getContext();

         final VmodlType vmodlType = context.getVmodlTypeMap().getVmodlType(type);
         if (!(ManagedObjectType.class.isInstance(vmodlType))) {
            throw new IllegalArgumentException("Unknown mo type " + type);
         }

         final ManagedObjectType moType = (ManagedObjectType) vmodlType;

         final Class<?> moTypeClass = moType.getTypeClass();
         final Class<?> propertyTypeClass = _propertyType.getTypeClass();

         if (!propertyTypeClass.isAssignableFrom(moTypeClass)) {
            throw new IllegalArgumentException(
                    propertyTypeClass + " not assignable to " + moTypeClass
            );
         }

         final TraversalSpecBuilder result = traverseToImpl(moType, property, skip);
         _traversals.add(result);
         return result;
      }

      /**
       * Adds a by-name reference to another spec, such as one whose getName is passed here to make
       * the traversal recurse; it returns this hop rather than a new one, so further calls still
       * apply here.
       */
      public TraversalSpecBuilder loopTo(String selectionSpecName) {
         Validate.notEmpty(selectionSpecName, "selectionSpecName");

         _loops.add(selectionSpecName);
         return this;
      }

      /**
       * Builds child hops recursively first, then one name-only SelectionSpec per loop, each group
       * in insertion order, into the selectSet of this hop's TraversalSpec.
       */
      protected SelectionSpec build() {
         final TraversalSpec trSpec = new TraversalSpec();
         trSpec.skip = _skip;
         trSpec.name = _name;
         trSpec.path = _property;
         // The spec's type is the hop's starting type, converted by PCUtil, because the path
         // property is read from objects of that type.
         trSpec.type = PCUtil.getTypeName(_moType);

         final List<SelectionSpec> trSpecs = new ArrayList<SelectionSpec>(_traversals.size() + _loops.size());

         for (final TraversalSpecBuilder trSpecBuilder : _traversals) {
            trSpecs.add(trSpecBuilder.build());
         }

         for (final String selectSetName : _loops) {
            trSpecs.add(new SelectionSpec(selectSetName));
         }

         trSpec.selectSet = trSpecs.toArray(new SelectionSpec[0]);
         return trSpec;
      }
   }

   /**
    * Resolves a dotted property path one step at a time from moType, so for a path a.b the field a
    * is looked up on moType and b on the type of a. Only the last step may lead to a managed
    * object; an earlier managed step, an unknown field, an unresolvable type or a last step that
    * is not managed throws IllegalArgumentException.
    */
   static TraversalSpecBuilder traverseToImpl(ManagedObjectType moType, String property, boolean skip) {
      VmodlType currentType = moType;

      final String[] nestedProps = property.split("\\.");
      for (int i = 0; i < nestedProps.length; i++) {
         final String current = nestedProps[i];
         final VmodlField vmodlProperty = PCUtil.getVmodlProperty(currentType, current);
         if (vmodlProperty == null) {
            throw new IllegalArgumentException("Invalid property [" + current + "] for type [" + currentType + "].");
         }
         currentType = getVmodlType(vmodlProperty);
         if (currentType == null) {
            throw new IllegalArgumentException(
                    "Failed to get vmodlType for " + vmodlProperty.getName()
            );
         }
         if ((currentType instanceof ManagedObjectType) && (i != nestedProps.length - 1)) {
            throw new IllegalArgumentException(
                    "Intermediate managed property [" + vmodlProperty + "] found."
            );
         }
      }

      if (!(ManagedObjectType.class.isInstance(currentType))) {
         throw new IllegalArgumentException("The type of [" + property + "] is not ManagedObject.");
      }

      // The new hop records moType's WSDL name as its start and the final managed type as its
      // target.
      return new TraversalSpecBuilder(property, (ManagedObjectType) currentType, moType.getWsdlName(), skip);
   }

   private static final String VC_PKG = "com.vmware.vim.binding.vim";
   private static final ClassLoader VC_LOADER = ServiceInstance.class.getClassLoader();

   /**
    * Loads only classes under the vim binding package, through the class loader of ServiceInstance
    * and without running static initializers; any other name throws IllegalArgumentException.
    */
   private static Class<? extends ManagedObject> getManagedObjectClass(final String className)
      throws ClassNotFoundException {

      if (className.startsWith(VC_PKG)) {
         ClassLoader loader = VC_LOADER;
         return (Class<? extends ManagedObject>) Class.forName(className, false, loader);
      }

      throw new IllegalArgumentException("Unsupported class " + className);
   }

   /**
    * Finds the type a field leads to: for a managed property, a class named by a managedObjectType
    * annotation on its accessor takes precedence over the declared type. For other fields an array
    * is unwrapped to its component type and a moref kind is replaced by the field's managed object
    * type, so an array of references still leads to the referenced managed type.
    */
   static VmodlType getVmodlType(VmodlField vmodlProperty) {
      if (vmodlProperty instanceof ManagedProperty) {
         // Check for @managedObjectType annotation
         final Method method = ((ManagedProperty) vmodlProperty).getAccessor().getMethod();
         final managedObjectType moTypeAnnotation = method.getAnnotation(managedObjectType.class);
         if (moTypeAnnotation == null) {
            return vmodlProperty.getType();
         } else {
            final String className = moTypeAnnotation.value();
            final Class<?> javaClass;
            try {
               javaClass = getManagedObjectClass(className);
            } catch (ClassNotFoundException e) {
               // The checked ClassNotFoundException is rethrown unchecked with the original kept
               // as its cause.
               throw new RuntimeException(e.getLocalizedMessage(), e);
            }

            final VmodlContext context = HmsPluginVmodlContext.getContext();
            return context.getVmodlTypeMap().getVmodlType(javaClass);
         }
      } else {
         VmodlType type = vmodlProperty.getType();
         if (type.getKind() == VmodlType.Kind.ARRAY) {
            type = ((VmodlArrayType) type).getComponentType();
         }
         if (type.getKind() == VmodlType.Kind.MOREF) {
            return vmodlProperty.getManagedObjectType();
         } else {
            return type;
         }
      }
   }

   /**
    * The same ObjectSpec instance is filled by the constructor and by every build call, so build
    * always returns this one object and a later build replaces its selectSet.
    */
   private final ObjectSpec _objSpec = new ObjectSpec();
   private final ManagedObjectType _rootMoType;
   private final List<TraversalSpecBuilder> _traversals = new LinkedList<TraversalSpecBuilder>();

   public ObjectSpecBuilder(ManagedObjectReference moRef) {
      this(moRef, false);
   }

   /**
    * The reference's type must name a managed type in the VMODL type map; skip is copied into the
    * ObjectSpec so the root object's own properties can be left out of the results.
    */
   public ObjectSpecBuilder(ManagedObjectReference moRef, boolean skip) {
      Validate.notNull(moRef, "moRef");
      Validate.notNull(moRef.getType(), "moRef.type");

      final String type = moRef.getType();
      final VmodlContext context = HmsPluginVmodlContext.getContext();

      final VmodlType vmodlType = context.getVmodlTypeMap().getVmodlType(type);
      if (!(ManagedObjectType.class.isInstance(vmodlType))) {
         throw new IllegalArgumentException("Unknown mo type " + type);
      }

      _objSpec.obj = moRef;
      _objSpec.skip = skip;
      _rootMoType = (ManagedObjectType) vmodlType;
   }

   public TraversalSpecBuilder traverseTo(String property) {
      return traverseTo(property, false);
   }

   public TraversalSpecBuilder traverseTo(String property, boolean skip) {
      Validate.notEmpty(property, "property");

      // Root hops resolve their path against the root object's type.
      final TraversalSpecBuilder result = traverseToImpl(_rootMoType, property, skip);

      _traversals.add(result);
      return result;
   }

   public ObjectSpec build() {
      // Each root hop builds its own subtree recursively; the root has no loop references, which
      // exist only on TraversalSpecBuilder.
      final List<SelectionSpec> trSpecs = new ArrayList<SelectionSpec>(_traversals.size());
      for (final TraversalSpecBuilder tsb : _traversals) {
         trSpecs.add(tsb.build());
      }

      _objSpec.selectSet = trSpecs.toArray(new SelectionSpec[trSpecs.size()]);
      return _objSpec;
   }
}
