/*
 * Decides recursively whether an object can be sent over vmomi using only types from allowed
 * packages. The VMODL type map classifies each value: primitives, strings and enums always pass,
 * and data objects and faults pass only if their class is in an allowed package and every
 * non-null, non-ignored property also passes. References pass when their referenced type is
 * allowed, and arrays pass when every element passes. Any other kind, and any value with no VMODL
 * type, fails. The instance holds only its constructor settings.
 */
package com.vmware.hms.util.vmodl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether a VMODL object only uses types from the allowed packages.
 */
public class VmodlCompatibilityChecker {
    public static final Logger log = LoggerFactory.getLogger(VmodlCompatibilityChecker.class);

    /**
     * Matched with startsWith on canonical class names, so these are plain string prefixes:
     * "com.vmware.hms" also matches "com.vmware.hmsx.Foo".
     */
    private Collection<String> allowedPackageNames;

    /**
     * Property names skipped on every data object at every depth, whatever type declares them.
     */
    private Set<String> fieldsToIgnore;

    public VmodlCompatibilityChecker(Collection<String> allowedPackageNames) {
        this.allowedPackageNames = allowedPackageNames;
        // With this constructor no property is skipped.
        this.fieldsToIgnore = Collections.emptySet();
    }

    public VmodlCompatibilityChecker(Collection<String> allowedPackageNames, Set<String> fieldsToIgnore) {
        this.allowedPackageNames = allowedPackageNames;
        this.fieldsToIgnore = fieldsToIgnore;
    }

    public boolean isCompatibleObject(Object object) {
        VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
        VmodlType vmodlType = typeMap.getDynamicVmodlType(object);
        // If the object does not have a matching vmodl type then we can't be
        // sure it is transmittable over vmomi
        if (vmodlType == null) {
            return false;
        }
        switch (vmodlType.getKind()) {
          case BOOL:
          case BYTE:
          case SHORT:
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
          case STRING:
          case DATETIME:
          case TYPE_NAME:
          case METHOD_NAME:
          case PROPERTY_PATH:
          case ENUM:
             // Always compatible with all packages
             return true;

          case DATA_OBJECT:
          case FAULT:
             return isCompatibleComplexObject(object, vmodlType);

          case MOREF:
             // Only the referenced type name is checked, not the moid value.
             return isCompatibleMoRef((ManagedObjectReference)object);

          case ARRAY:
             return isCompatibleArrayObject(object);

          default:
             // Not a complete list of object kinds, so fail by default
             return false;
        }
    }

    private boolean isCompatibleArrayObject(Object object) {
        // An empty array has no elements to reject, so it is compatible.
        int length = Array.getLength(object);
        boolean allElementsAreCompatible = true;
        for (int i = 0; i < length; i++) {
            allElementsAreCompatible &= isCompatibleObject(Array.get(object, i));
            // Stops at the first incompatible element; the result is then false.
            if (!allElementsAreCompatible) {
                // Early break
                break;
            }
        }
        return allElementsAreCompatible;
    }

    private boolean isCompatibleComplexObject(Object object, VmodlType vmodlType) {
        Class<?> typeClass = vmodlType.getTypeClass();
        // getCanonicalName returns null for local and anonymous classes, which are rejected.
        String cannonicalName = typeClass.getCanonicalName();
        // Local inner classes can't be resolved
        if (cannonicalName == null) {
            return false;
        }

        boolean recognizedPackageName = false;
        // check to see if the package in which the object is defined is recognized
        for (String packageName : this.allowedPackageNames) {
            // For example, the prefix "com.vmware.vim.binding.vim" accepts
            // com.vmware.vim.binding.vim.TaskInfo.
            if (cannonicalName.startsWith(packageName)) {
                recognizedPackageName = true;
                break;
            }
        }
        if (!recognizedPackageName) {
            return false;
        }

        boolean allFieldsAreCompatible = true;
        // Reached only for DATA_OBJECT and FAULT kinds, whose type is cast to ComplexType to read
        // its properties.
        ComplexType complexType = (ComplexType)vmodlType;
        for (ComplexTypeField field : complexType.getProperties()) {
            if (!this.fieldsToIgnore.contains(field.getName())) {
                try {
                    Object subObject = field.get(object);
                    // Unset (null) properties are skipped, so missing optional fields never cause
                    // a failure.
                    if (subObject != null) {
                        allFieldsAreCompatible &= isCompatibleObject(subObject);
                    }
                } catch (Exception e) {
                    // Not expected. This means something is seriously wrong.
                    log.error("Failed to get complex object value. type:" + complexType.toString() +
                              ", field:" + field.toString());
                    // A property that cannot be read makes the whole object incompatible.
                    allFieldsAreCompatible = false;
                }
                if (!allFieldsAreCompatible) {
                    // Early break
                    break;
                }
            }
        }
        return allFieldsAreCompatible;
    }

    private boolean isCompatibleMoRef(ManagedObjectReference mor) {
        VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
        // The reference carries only a type name, which is resolved back to a VMODL type; an
        // unknown name fails.
        VmodlType vmodlType = typeMap.getVmodlType(mor.getType());
        if (vmodlType == null) {
            return false;
        }
        Class<?> typeClass = vmodlType.getTypeClass();
        String cannonicalName = typeClass.getCanonicalName();
        // Local inner classes can't be resolved
        if (cannonicalName == null) {
            return false;
        }
        // The same prefix rule as for data objects, applied to the referenced type's class.
        for (String packageName : this.allowedPackageNames) {
            if (cannonicalName.startsWith(packageName)) {
                return true;
            }
        }
        return false;
    }

}
