/*
 * Event with a fixed id that carries a single free-text details pair. The static getEventId passes
 * the same id constant to HmsEvent's getEventId, so callers can match this event without creating
 * one.
 */
package com.vmware.hms.monitor.vm;

import com.vmware.hms.HmsEvent;
import com.vmware.hms.HmsEventDataPair;
import com.vmware.vim.binding.vim.event.ExtendedEvent;

/**
 * Event raised about an HMS certificate expiration.
 */
public class HmsCertificateExpirationEvent extends HmsEvent {

   private static final long serialVersionUID = 1L;

   private static final String EVENT_ID = "hmsCertificateExpirationEvent";

   public HmsCertificateExpirationEvent(String details) {
      super(EVENT_ID);
      setData(new ExtendedEvent.Pair[] {
         new HmsEventDataPair("details", details),
      });
   }

   public static String getEventId() {
      return getEventId(EVENT_ID);
   }
}
