/*
 * Builds localization keys and placeholder event metadata for events and alarms. The extension key
 * given at construction is stored along with a dot-suffixed prefix. Event classes become message
 * keys under that prefix, and alarm keys are those same keys with the prefix removed.
 * createEventInfo wraps an event ID and a managed entity type in a description whose label and
 * summary are placeholder text, to be replaced later by a localizing filter. The only state is the
 * immutable key and prefix, so the methods can be called in any order.
 */
package com.vmware.hms.response.filter;

import com.vmware.hms.HmsEvent;
import com.vmware.vim.binding.hms.TypedElementDescription;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for building the keys and metadata used for localizing events and alarms
 */

public class I18nResponseFilterHelper {

   /**
    * Used as both label and summary in createEventInfo, so anything downstream that recognizes
    * unlocalized descriptions by this text depends on it staying exactly as written.
    */
   public static final  String            LOCALIZED_BY_I18N_FILTER         = "THIS MESSAGE SHOULD BE LOCALIZED BY VRM SERVER I18N FILTER";

   public final static String            GETTER_PREFIX                    = "get";

   public final static String            BOOLEAN_PREFIX                   = "is";

   public final static String            SETTER_PREFIX                    = "set";

   protected final Logger        log                              = LoggerFactory.getLogger("hms.i18n." + getClass());

   private final String                  extensionKey;

   private final String                  extensionPrefix;

   public I18nResponseFilterHelper(String extensionKey) {
      this.extensionKey = extensionKey;
      // Computed once so that building and stripping keys use the same prefix; the key
      // "com.vmware.hms" gives "com.vmware.hms.".
      extensionPrefix = extensionKey + ".";
   }

   /**
    * Gets the extension key delivered to the constructor, example: com.vmware.hms
    * 
    * @return the extension key
    */
   public String getExtensionKey() {
      return extensionKey;
   }

   /**
    * Gets the extension prefix created from the extension key delivered to the constructor
    * example: com.vmware.hms.
    * 
    * @return the extension prefix
    */
   public String getExtensionPrefix() {
      return extensionPrefix;
   }

   /**
    * Creates the event info object containing Event/Alarm metadata
    * 
    * @param eventID the key of the event
    * @param objectType the managed object type the event refers to
    * @return a localizable object that contains metadata for events and alarms
    */
   public TypedElementDescription createEventInfo(String eventID, Class<? extends ManagedEntity> objectType) {

      // The managed entity class is wrapped as a VMODL type in the current context so the
      // description can carry its type name.
      VmodlType vmodlType = new VmodlTypeImpl(objectType, VmodlContext.getContext());
      TypeName typeName = new TypeNameImpl(vmodlType);

      TypedElementDescription eventInfo = new TypedElementDescription(LOCALIZED_BY_I18N_FILTER, LOCALIZED_BY_I18N_FILTER,
                                                    eventID, typeName);

      return eventInfo;
   }

   public String getEventVmsgEventKey(Class<? extends HmsEvent> event) {
      String eventName = event.getSimpleName();
      // Only the first character of the simple name is lower-cased before the prefix is prepended:
      // with prefix "com.vmware.hms.", a class named ReplicationError gives
      // "com.vmware.hms.replicationError".
      return extensionPrefix + eventName.substring(0, 1).toLowerCase() + eventName.substring(1);
   }

   public String getAlarmVmsgEventKey(String eventVmsgEventKey) {
      // replace removes every occurrence of the prefix, not just a leading one;
      // "com.vmware.hms.replicationError" becomes "replicationError", and a key without the prefix
      // comes back unchanged.
      return eventVmsgEventKey.replace(extensionPrefix, "");
   }

   public String removeSurroundingQuotes(String message) {
      // The length check keeps a lone quote character, which both starts and ends with a quote,
      // from being stripped; "\"abc\"" becomes abc, and "\"" is returned as is.
      if (message.startsWith("\"") && message.endsWith("\"") &&
            message.length() >= 2) {
         message = message.substring(1, message.length() - 1);
      }
      return message;
   }
}
