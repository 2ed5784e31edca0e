/*
 * Published inside the server when a peer site has been updated; carries the site's id.
 */
package com.vmware.hms.app.event;

public class PeerSiteUpdatedEvent {

   private final String siteId;

   public PeerSiteUpdatedEvent(String siteId) {
      this.siteId = siteId;
   }

   public String getSiteId() {
      return siteId;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + siteId + "]";
   }
}
