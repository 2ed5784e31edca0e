/*
 * At Spring initialization, gathers every VMODL type class from the registered type map whose name
 * starts with one of three configured package names. It then walks each class by reflection to
 * record which fields can hold localizable values, meaning Exceptions, HmsDescription subclasses
 * or objects containing them at any depth. The result is a shared map from class to field names,
 * which callers query through hasLocalizableFields and getLocalizableFields; before
 * afterPropertiesSet runs, that map is null. buildL10nObjectMap fills the map recursively over
 * superclasses and searches field types breadth first, reusing classes already in the map.
 * isClassObjectNeedsProcessing prunes primitives, enums, interfaces and plain value types from the
 * walk.
 */
package com.vmware.hms.response.filter;

import com.vmware.vim.binding.hms.HmsDescription;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class I18nResponseReflectionMap implements InitializingBean {

   protected final Logger                 log                            = LoggerFactory.getLogger("hms.i18n." + getClass());

   // The base classes of all localizable objects
   private static final Set<Class<?>>     localizableObjectsSet;
   static {
      Set<Class<?>> tempSet = new HashSet<>();
      // Matching uses isAssignableFrom, so every subclass of these counts as localizable,
      // including any exception type.
      tempSet.add(Exception.class);
      tempSet.add(HmsDescription.class);
      localizableObjectsSet = tempSet;
   }
   
   // Field types which will not be processed
   private static final Set<Class<?>>     noneLocalizebleFieldsClassTypes;
   static {
      Set<Class<?>> tempSet = new HashSet<>();
      // Types assignable to these, such as String as a CharSequence or any Number subclass, are
      // never searched for nested fields.
      tempSet.add(CharSequence.class);
      tempSet.add(Number.class);
      tempSet.add(Calendar.class);
      tempSet.add(Date.class);
      tempSet.add(Boolean.class);
      noneLocalizebleFieldsClassTypes = tempSet;
   }

   private final String                   hmsVmodlPackageName;

   private final String                   vimVmodlPackageName;
   private final String                   hmsdrsVmodlPackageName;

   private List<Class<?>>                 hmsVmodlClassesList;

   private List<Class<?>>                 vimVmodlClassesList;
   private List<Class<?>>                 hmsdrsVmodlClassesList;

   /**
    * A set rather than a list, so a class matched by more than one package prefix is walked only
    * once.
    */
   private Set<Class<?>>                  hmsHmsdrsAndVimVmodlTypesList;

   /**
    * Holds only classes found to have at least one localizable field; a class with none, or a
    * class that is itself localizable, has no entry.
    */
   private Map<Class<?>, Set<String>>     classToLocalizableObjectMap;

   public I18nResponseReflectionMap(String hmsVmodlPackageName, String vimVmodlPackageName, String hmsdrsVmodlPackageName) {

      this.hmsVmodlPackageName = hmsVmodlPackageName;

      this.vimVmodlPackageName = vimVmodlPackageName;

      this.hmsdrsVmodlPackageName = hmsdrsVmodlPackageName;
   }

   public void afterPropertiesSet()
         throws Exception {

      // Each of the three scans iterates the whole registered type map, filtering by its own
      // prefix.
      hmsVmodlClassesList = getClassesInPackage(hmsVmodlPackageName);

      vimVmodlClassesList = getClassesInPackage(vimVmodlPackageName);
      hmsdrsVmodlClassesList = getClassesInPackage(hmsdrsVmodlPackageName);

      // collect the full list of HMS, HMSDRS and VIM classes to traverse
      hmsHmsdrsAndVimVmodlTypesList = new HashSet<Class<?>>(hmsVmodlClassesList);
      hmsHmsdrsAndVimVmodlTypesList.addAll(vimVmodlClassesList);
      hmsHmsdrsAndVimVmodlTypesList.addAll(hmsdrsVmodlClassesList);

      // Build L10N field map for all the classes
      classToLocalizableObjectMap = new HashMap<Class<?>, Set<String>>();
      for (Class<?> c : hmsHmsdrsAndVimVmodlTypesList) {
         // Calls share one map, so a class already recorded by an earlier call is answered from
         // the map, and later searches can stop early when they reach it.
         I18nResponseReflectionMap.buildL10nObjectMap(c, classToLocalizableObjectMap);
      }
   }

   public boolean hasLocalizableFields(Class<?> valueClass) {
      // An exception class has no entry of its own, so it returns false here unless it was
      // recorded through a field.
      return classToLocalizableObjectMap.containsKey(valueClass);
   }

   public Set<String> getLocalizableFields(Class<?> valueClass) {
      // Classes without an entry give null rather than an empty set; for recorded classes, the set
      // stored in the map is returned directly.
      Set<String> localizableFields = null;
      if (classToLocalizableObjectMap.containsKey(valueClass)) {
         localizableFields = classToLocalizableObjectMap.get(valueClass);
      }
      return localizableFields;
   }

   private List<Class<?>> getClassesInPackage(String packageName) {

      List<Class<?>> classes = new ArrayList<Class<?>>();

      // Only types already registered in the process-wide type map are seen. Matching is a raw
      // name prefix, so "com.a.b" also matches classes in "com.a.bc".
      VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();

      List<VmodlType> vmodlTypes = vmodlTypeMap.getVmodlTypes();

      for (VmodlType vmodlType : vmodlTypes) {
         Class<?> vmodlTypeClass = vmodlType.getTypeClass();
         String className = vmodlTypeClass.getName();

         if (className.startsWith(packageName)) {
            classes.add(vmodlTypeClass);
         }
      }
      return classes;
   }

   /**
    * Records the localizable fields of a VMODL class
    * 
    * A localizable field is one whose type is, or contains (directly or not),
    * a localizable object such as an HmsDescription or an Exception.
    * 
    * Each localizable field updates the storeMap,
    * adding the class object as the key and the field name to its value set
    * 
    * @param classObject the class to inspect
    * @param storeMap to store the new localizable class object as Key and its field as value
    * @return true if the class is localizable or has localizable fields
    */
   public static boolean buildL10nObjectMap(Class<?> classObject, Map<Class<?>, Set<String>> storeMap) {

      // Checked only when assertions are enabled; otherwise a null map fails at the first
      // containsKey.
      assert storeMap != null;

      // already known to have localizable fields
      if (storeMap.containsKey(classObject)) {

         // A class already in the map was processed earlier, so this also ends recursion when its
         // superclass chain was handled before.
         return true;

      } else if (classObject == null || Object.class.equals(classObject)) {

         // Null comes from getSuperclass on Object's subclasses' root, interfaces or primitives,
         // and ends the climb up the hierarchy.
         return false;
      } else if (isLocalizableObject(classObject)) {

         // Localizable classes report true but get no map entry; only classes holding such values
         // get field names.
         return true;

      } else {

         boolean result = false;

         // inherit the localizable fields of the superclass
         Class<?> classObjectSuperclass = classObject.getSuperclass();
         // A true result for the superclass always means it has an entry. It cannot be localizable
         // itself, since this class would then have matched above, and every other true path adds
         // a field. So if Base records "fault", Derived inherits "fault" along with its own
         // fields.
         if (buildL10nObjectMap(classObjectSuperclass, storeMap)) {
            Set<String> superClassFields = storeMap.get(classObjectSuperclass);

            for (String field : superClassFields) {
               addClassToLocalizableObjectMap(classObject, field, storeMap);
            }
            result = true;
         }

         // get all declared fields and process each field
         Field[] declaredFields = classObject.getDeclaredFields();
         // getDeclaredFields includes private and static fields of this class only; inherited ones
         // come from the superclass step above.
         if (declaredFields != null) {

            for (Field f : declaredFields) {

               Class<?> fieldTypeClass = f.getType();
               String fieldName = f.getName();

               // An array field is judged by its element type, so a HmsDescription[] field is
               // treated like a single HmsDescription field.
               if (fieldTypeClass.isArray()) {
                  Class<?> arrayClassType = fieldTypeClass.getComponentType();
                  fieldTypeClass = arrayClassType;
               }

               if (Object.class.equals(fieldTypeClass)) {
                  // a field of type Object may hold a localizable value, so it is treated as localizable
                  addClassToLocalizableObjectMap(classObject, fieldName, storeMap);
                  result = true;
               }
               else if (isLocalizableObject(fieldTypeClass)) {

                  // the field type itself is localizable
                  addClassToLocalizableObjectMap(classObject, fieldName, storeMap);
                  result = true;

               } else if (isClassObjectNeedsProcessing(fieldTypeClass)) {
                  /*
                   * Breadth-first search through the field type, its superclasses
                   * and the types of their fields, looking for anything localizable
                   */

                  Vector<Class<?>> queue = new Vector<Class<?>>();
                  queue.add(fieldTypeClass);

                  boolean localizable = false;

                  // fieldIndex is the queue head. Entries are never removed, so queue.contains
                  // doubles as the visited set and stops cycles, such as a type whose field refers
                  // back to itself.
                  int fieldIndex = 0;

                  while (localizable == false && fieldIndex < queue.size()) {
                     Class<?> fieldClass = queue.get(fieldIndex++);

                     // Object can enter the queue only as a nested field type, because
                     // superclasses equal to Object are never queued; a nested Object field makes
                     // the outer field localizable, just as a top-level one does.
                     if (Object.class.equals(fieldClass) || isLocalizableObject(fieldClass)) {
                        localizable = true;
                        break;
                     } else if (isClassObjectNeedsProcessing(fieldClass)) {
                        // check if this has already been calculated and it is localizable
                        if (storeMap.containsKey(fieldClass)) {
                           // Being in the map means the type was already found to hold localizable
                           // fields, so the search can stop without walking it again.
                           localizable = true;
                           break;
                        } else {
                           // queue the superclass and the field types of this class

                           Class<?> fieldClassSuperclass = fieldClass.getSuperclass();
                           // Getting here means fieldClass is a non-interface, non-primitive class
                           // other than Object, so its superclass is not null.
                           if (!Object.class.equals(fieldClassSuperclass) && !queue.contains(fieldClassSuperclass)) {
                              queue.add(fieldClassSuperclass);
                           }

                           Field[] subFields = fieldClass.getDeclaredFields();
                           if (subFields != null) {
                              // go over the sub fields
                              for (Field subField : subFields) {
                                 Class<?> subFieldTypeClass = subField.getType();
                                 if (subFieldTypeClass.isArray()) {
                                    Class<?> subFieldArrayClassType = subFieldTypeClass.getComponentType();
                                    subFieldTypeClass = subFieldArrayClassType;
                                 }
                                 // Localizable sub-field types pass this check and are recognized
                                 // when they are dequeued; value types, enums, primitives and
                                 // interfaces are dropped.
                                 if (isClassObjectNeedsProcessing(subFieldTypeClass)) {
                                    if (!queue.contains(subFieldTypeClass)) {
                                       queue.add(subFieldTypeClass);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  if (localizable) {
                     // For example, if class A has field b of type B, and B has a field of an
                     // HmsDescription subclass, the queue goes B, then that subclass, which is
                     // localizable, so A records "b". B itself gets an entry only when it is
                     // walked directly.
                     addClassToLocalizableObjectMap(classObject, fieldName, storeMap);
                     result = true;
                  }
               }
            }
         }
         // False means this call added nothing for the class; the map may still have been filled
         // for superclasses.
         return result;
      }
   }

   /**
    * Return true if the input class is a localizable object
    * 
    * @param classObject
    * @return true if the class extends one of the localizable base classes
    */
   public static boolean isLocalizableObject(Class<?> classObject) {
      boolean objectIsLocalizable = false;
      Iterator<Class<?>> localizableObjectIterator = localizableObjectsSet.iterator();
      while (localizableObjectIterator.hasNext()) {
         Class<?> c = localizableObjectIterator.next();
         // isAssignableFrom is called on the base class, so both the bases and all their
         // subclasses match.
         if (c.isAssignableFrom(classObject)) {
            objectIsLocalizable = true;
            break;
         }
      }
      return objectIsLocalizable;
   }

   /**
    * Returns true if it is needed to check the input class
    * for localizable fields
    * 
    * @param classObject
    * @return false for primitives, enums, interfaces and the non-localizable field types
    */
   public static boolean isClassObjectNeedsProcessing(Class<?> classObject) {
      boolean objectNeedsProcessing = true;
      // Interfaces are excluded, so a field declared with an interface type is never searched,
      // whatever its implementations may hold.
      if (classObject.isPrimitive() || classObject.isEnum() || classObject.isInterface()) {
         objectNeedsProcessing = false;
      } else {
         Iterator<Class<?>> iterator = noneLocalizebleFieldsClassTypes.iterator();
         while (iterator.hasNext()) {
            Class<?> c = iterator.next();
            if (c.isAssignableFrom(classObject)) {
               objectNeedsProcessing = false;
               break;
            }
         }
      }
      return objectNeedsProcessing;
   }

   /**
    * Adds a field name to the set stored for the class
    * 
    * @param key
    * @param value
    * @param storeMap
    */
   private static void addClassToLocalizableObjectMap(Class<?> key, String value, Map<Class<?>, Set<String>> storeMap) {
      // The set is created when the first field is recorded; because it is a HashSet, a name added
      // both through the superclass and directly is stored once.
      if (storeMap.containsKey(key)) {
         Set<String> set = storeMap.get(key);
         set.add(value);
      } else {
         Set<String> set = new HashSet<String>();
         set.add(value);
         storeMap.put(key, set);
      }
   }
}
