/*
 * Base for extended events whose type id is the subclass id prefixed with the fixed resource base
 * and a dot; for example, Foo becomes com.vmware.vcHms.Foo.
 */
package com.vmware.hms;

import com.vmware.vim.binding.vim.event.ExtendedEvent;

public abstract class HmsEvent extends ExtendedEvent {
   private static final long serialVersionUID = 1L;

   private static String RESOURCE_BASE_ID = "com.vmware.vcHms";

   public HmsEvent(String eventID) {
      setEventTypeId(getEventId(eventID));
   }

   protected static String getEventId(String subclassEventId) {
      StringBuilder buf = new StringBuilder(RESOURCE_BASE_ID);
      buf.append('.').append(subclassEventId);
      return buf.toString();
   }
}
