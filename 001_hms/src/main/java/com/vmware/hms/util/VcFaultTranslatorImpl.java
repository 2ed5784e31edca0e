/*
 * Converts any Throwable into an exception that can be sent to vCenter. Faults built from the
 * vmodl or vim binding packages pass through untouched. HMS faults, and any other throwable after
 * being wrapped in an HmsMethodFault, become an ExtendedFault. Its type id is the extension key
 * plus the fault's hms-qualified class name, and its data is the fault's properties flattened into
 * dotted key/value pairs. Causes are translated the same way recursively, so the whole cause chain
 * ends up in VC-compatible form.
 */
package com.vmware.hms.util;

import com.vmware.hms.response.filter.I18nActivationResponseFilter;
import com.vmware.hms.util.vmodl.VmodlCompatibilityChecker;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.fault.ExtendedFault;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcFaultTranslatorImpl implements VcFaultTranslator {
   private static final String VMODL_PACKAGE_NAME = "com.vmware.vim.binding.vmodl";
   private static final String VIM_PACKAGE_NAME = "com.vmware.vim.binding.vim";

   /**
    * These package prefixes are handed to the compatibility checker to decide which throwables
    * need no translation.
    */
   private final static Collection<String> VC_ALLOWED_VMODL_PACKAGES =
         Arrays.asList(VMODL_PACKAGE_NAME, VIM_PACKAGE_NAME);

   public final static Logger log = LoggerFactory.getLogger(VcFaultTranslator.class);

   private final String extensionKey;
   private VmodlCompatibilityChecker vmodlCompatibilityChecker =
         new VmodlCompatibilityChecker(VC_ALLOWED_VMODL_PACKAGES);

   public VcFaultTranslatorImpl(String extensionKey) {
      this.extensionKey = extensionKey;
   }

   @Override
   public Exception translateFault(Throwable in) {
      if (in == null) {
         return null;
      }

      // HMS faults are tested before the compatibility check, so they always take the
      // ExtendedFault path.
      if (isHmsFault(in)) {
         // Fill in the original message of the HMS fault.
         I18nActivationResponseFilter.fillInHmsGenericFaultOriginalMessage((Exception)in);
      } else if (vmodlCompatibilityChecker.isCompatibleObject(in)) {
         return (Exception) in;
      } else {
         // VMODL incompatible (odd custom exception or Runtime Exception).
         HmsMethodFault wrapperFault = new HmsMethodFault();
         // Only the wrapped exception's class name survives, as the original message; none of its
         // fields are copied.
         wrapperFault.setOriginalMessage(in.getClass().getCanonicalName());
         in = wrapperFault;
      }
      String faultName = in.getClass().getCanonicalName();
      // anything "hms." is considered an HMS fault.
      faultName = faultName.substring(faultName.indexOf("hms."));
      String faultTypeId = extensionKey + "." + faultName;
      ExtendedFault vcFault = new ExtendedFault();
      vcFault.setFaultTypeId(faultTypeId);
      // The empty root path makes the fault's own fields appear as top-level keys with no leading
      // dot.
      vcFault.setData(getProperties("", in).toArray(new KeyValue[0]));
      Throwable faultCause = null;
      // RuntimeFault and MethodFault expose the VMODL fault cause; any other Throwable falls back
      // to getCause.
      if (in instanceof RuntimeFault) {
         faultCause = ((RuntimeFault) in).getFaultCause();
      } else if (in instanceof MethodFault) {
         faultCause = ((MethodFault)in).getFaultCause();
      } else { // Included for completeness.
         faultCause = in.getCause();
      }
      if (faultCause != null) {
         // Recursion stops at the first level whose cause is null, and each level yields its own
         // translated exception.
         Exception translatedFaultCause = translateFault(faultCause);
         vcFault.setFaultCause(translatedFaultCause);
      }
      return vcFault;
   }

   private static boolean isHmsFault(Throwable e) {
      return (e instanceof HmsMethodFault || e instanceof HmsRuntimeFault);
   }

   @SuppressWarnings({"rawtypes", "unchecked"})
   private static List<KeyValue> getProperties(String rootPath, Object object) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(object.getClass());

      List<KeyValue> keyValues = new LinkedList<>();
      if (vmodlType == null) {
         return keyValues;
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
         case ENUM:
            keyValues.add(new KeyValue(rootPath, object.toString()));
            break;
         case DATA_OBJECT:
         case FAULT:
            ComplexType complexType = (ComplexType)vmodlType;
            for (ComplexTypeField field : complexType.getProperties()) {
               try {
                  Object subObject = field.get(object);
                  if (subObject != null) {
                     List<KeyValue> subKeyValues = getProperties(
                           getPropertyPath(rootPath, field.getName()), subObject);
                     keyValues.addAll(subKeyValues);
                  }
               } catch (Exception e) {
                  log.error("Failed to get value of property '"
                        + getPropertyPath(rootPath, field.getName()) + "'", e);
               }
            }
            break;
         default:
            break;
         }
         return keyValues;
      }

      /**
       * A null or empty parent path means the field is at the top, so no separator is added.
       */
      private static String getPropertyPath(String parentPath, String fieldName) {
         if (isRootPath(parentPath)) {
            return fieldName;
         }
         return parentPath + "." + fieldName;
      }

      private static boolean isRootPath(String parentPath) {
         return parentPath == null || parentPath.isEmpty();
      }

}
