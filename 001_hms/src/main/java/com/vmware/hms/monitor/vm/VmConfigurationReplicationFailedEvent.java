/*
 * Event reporting a failed replication of a VM configuration property, with the site name,
 * property name, new value and exception details attached as data pairs.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

public class VmConfigurationReplicationFailedEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   private static final String EVENT_ID = "vmConfigurationReplicationFailedEvent";

   public VmConfigurationReplicationFailedEvent(final String siteName,
                                                final String propertyName,
                                                final String newPropertyValue,
                                                final String exceptionDetails) {
      super(EVENT_ID);
      setData(new ExtendedEvent.Pair[]{
         new HmsEventDataPair("siteName", siteName),
         new HmsEventDataPair("propertyName", propertyName),
         new HmsEventDataPair("newPropertyValue", newPropertyValue),
         new HmsEventDataPair("exceptionDetails", exceptionDetails),
      });
   }

   /**
    * Static, so the event id can be looked up for matching without an instance; it passes the same
    * EVENT_ID that the constructor uses.
    */
   public static String getEventId() {
      return getEventId(EVENT_ID);
   }
}
